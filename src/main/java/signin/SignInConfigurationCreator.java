/*
 * Rebuilds a SignInConfiguration from a parcel in the SafeParcel format. It reads the object
 * header to learn the end offset, then walks field headers until that offset.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Creator for the {@link SignInConfiguration} class.
 */
public final class SignInConfigurationCreator implements Parcelable.Creator {

    /**
     * Creates SignInConfiguration objects.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        GoogleSignInOptions googleSignInOptions = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Field 2 is read as a String and field 5 as GoogleSignInOptions. Other ids are
            // skipped, so extra fields still decode, and a field that is absent stays null.
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    str = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    googleSignInOptions = SafeParcelReader.createParcelable(parcel, header, GoogleSignInOptions.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading did not stop exactly at the end offset from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInConfiguration(str, googleSignInOptions);
    }

    /**
     * Creates an array of SignInConfiguration objects.
     */
    @Override
    public final Object[] newArray(int size) {
        // The elements are null until filled.
        return new SignInConfiguration[size];
    }
}
