/*
 * Client binder proxy that sends sign-out and sign-in requests under a fixed interface descriptor.
 * Each request parcel holds the callbacks binder first and then the options, and the remote side
 * must read them in that order. Codes 102 and 103 pick sign-out and sign-in.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import app.ipc.InterfaceProxy;
import binder.ParcelHelper;

/**
 * Proxy class for the {@code ISignInService} interface.
 */
public final class SignInServiceProxy extends InterfaceProxy {

    /**
     * Package-private, so only this package creates it from a binder.
     */
    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.auth.api.signin.internal.ISignInService");
    }

    public final void requestSignOut(SignInCallbacks callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel request = newRequestParcel();
        ParcelHelper.writeInterface(request, callbacks);
        ParcelHelper.writeParcelable(request, googleSignInOptions);
        transactChecked(102, request);
    }

    public final void requestSignIn(SignInCallbacks callbacks, GoogleSignInOptions googleSignInOptions) throws RemoteException {
        Parcel request = newRequestParcel();
        ParcelHelper.writeInterface(request, callbacks);
        ParcelHelper.writeParcelable(request, googleSignInOptions);
        transactChecked(103, request);
    }
}
