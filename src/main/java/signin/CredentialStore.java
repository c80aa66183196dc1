package signin;

import android.content.Context;

import com.google.android.gms.auth.api.signin.internal.Storage;

/**
 * The sign-in credentials kept on the device for the application.
 */
final class CredentialStore {

    private static CredentialStore instance;

    private final Context context;

    private CredentialStore(Context context) {
        this.context = context;
    }

    static synchronized CredentialStore getInstance(Context context) {
        if (instance == null) {
            instance = new CredentialStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Forgets the saved account, its options and its refresh token. */
    void clear() {
        Storage.getInstance(context).clear();
    }
}
