package signin;

import android.os.Parcel;

import app.ipc.InterfaceStub;

/**
 * Receiving side of the revocation service: transaction 1 asks for the saved account to be revoked
 * (or signed out), transaction 2 for the stored credentials to be cleared.
 */
public abstract class SignInServiceStub extends InterfaceStub {

    public static final String DESCRIPTOR = "com.google.android.gms.auth.api.signin.internal.IRevocationService";

    static final int TRANSACTION_SIGN_IN_SILENTLY = 1;
    static final int TRANSACTION_CLEAR_CREDENTIALS = 2;

    protected SignInServiceStub() {
        super(DESCRIPTOR);
    }

    public abstract void clearCredentials();

    public abstract void signInSilently();

    @Override
    protected boolean dispatchTransaction(int code, Parcel request, Parcel reply, int flags) {
        if (code == TRANSACTION_SIGN_IN_SILENTLY) {
            signInSilently();
        } else if (code == TRANSACTION_CLEAR_CREDENTIALS) {
            clearCredentials();
        } else {
            return false;
        }
        if (reply != null) {
            reply.writeNoException();
        }
        return true;
    }
}
