/*
 * Robolectric tests of the sign-in service code. SignInConfigurationCreator must read a
 * SafeParcel-written configuration while skipping a field it does not know. SignInServiceProxy and
 * InterfaceProxy must send Binder transactions whose code, flags, interface token and payload a
 * local Binder records. SignInServiceImpl must refuse a caller whose UID is not Play services'.
 */
package signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import app.ipc.InterfaceProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInServiceTest {

    @Test
    public void configurationIsReadBackFromItsParcelSkippingUnknownFields() {
        Parcel parcel = Parcel.obtain();
        // beginObjectHeader reserves the object's size, and finishObjectHeader fills it in, so a
        // reader knows where the object ends. Each field carries its own id and length.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, "com.example.consumer", false);
        SafeParcelWriter.writeInt(parcel, 3, 42); // a field this version does not know
        SafeParcelWriter.writeParcelable(parcel, 5, GoogleSignInOptions.DEFAULT_SIGN_IN, 0, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // Rewinds the parcel so the creator reads from the header.
        parcel.setDataPosition(0);

        Object read = new SignInConfigurationCreator().createFromParcel(parcel);

        // Equality with a configuration built from the two known fields shows both were read, and
        // that field 3 was skipped and did not break the reading of field 5.
        assertEquals(new SignInConfiguration("com.example.consumer", GoogleSignInOptions.DEFAULT_SIGN_IN), read);
        parcel.recycle();
    }

    @Test
    public void proxySendsSignOutAndRevokeUnderTheServiceDescriptor() throws Exception {
        int[] codes = new int[2];
        GoogleSignInOptions[] options = new GoogleSignInOptions[2];
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The first transaction fills slot 0 and any later one fills slot 1. This relies
                // on the first code not being 0.
                int call = codes[0] == 0 ? 0 : 1;
                codes[call] = code;
                // Throws unless the interface token written first is this descriptor.
                data.enforceInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
                // The first argument, null in both calls, travels as a null strong binder.
                assertNull(data.readStrongBinder());
                // The options follow as a presence int, 0 for null, then the parcelable's own
                // data.
                options[call] = data.readInt() == 0 ? null : GoogleSignInOptions.CREATOR.createFromParcel(data);
                // A reply with no exception lets the proxy return normally.
                reply.writeNoException();
                return true;
            }
        };
        SignInServiceProxy proxy = new SignInServiceProxy(service);

        // The first call goes out with code 102 and the default options, the second with code 103
        // and no options.
        proxy.requestSignOut(null, GoogleSignInOptions.DEFAULT_SIGN_IN);
        proxy.requestSignIn(null, null);

        assertEquals(102, codes[0]);
        assertEquals(103, codes[1]);
        assertEquals(GoogleSignInOptions.DEFAULT_SIGN_IN, options[0]);
        assertNull(options[1]);
    }

    @Test
    public void aOneWayCallArrivesWithItsCode() {
        int[] received = new int[2];
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                received[0] = code;
                received[1] = flags;
                return true;
            }
        };
        // An anonymous subclass can reach the helpers that send and build parcels under the given
        // descriptor.
        new InterfaceProxy(service, "app.ipc.Test") {
            void send() {
                transactOneway(9, newRequestParcel());
            }
        }.send();

        assertEquals(9, received[0]);
        // transactOneway passes FLAG_ONEWAY with the call.
        assertEquals(Binder.FLAG_ONEWAY, received[1]);
    }

    @Test
    public void callersOtherThanPlayServicesAreRefused() {
        // Under Robolectric the calling UID is the test's own, so the service throws, and the
        // message names that UID.
        SignInServiceImpl service = new SignInServiceImpl(RuntimeEnvironment.getApplication());
        try {
            service.signInSilently();
            fail();
        } catch (SecurityException expected) {
            assertEquals("Calling UID " + Binder.getCallingUid() + " is not Google Play services.", expected.getMessage());
        }
    }
}
