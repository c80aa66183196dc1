package signin;

import android.content.Context;
import android.os.Binder;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;

import com.google.android.gms.common.util.UidVerifier;

/**
 * Sign-in service that only accepts calls from Google Play services.
 */
public final class SignInServiceImpl extends SignInServiceStub {

    private final Context context;

    public SignInServiceImpl(Context context) {
        this.context = context;
    }

    /**
     * Both entry points call this first, so nothing runs for a caller whose UID fails the check.
     * The caller gets a SecurityException carrying its UID.
     */
    private final void checkCallerIsGooglePlay() {
        if (!UidVerifier.isGooglePlayServicesUid(this.context, Binder.getCallingUid())) {
            throw new SecurityException("Calling UID " + Binder.getCallingUid() + " is not Google Play services.");
        }
    }

    @Override
    public final void clearCredentials() {
        checkCallerIsGooglePlay();
        CredentialStore.getInstance(context).clear();
    }

    @Override
    public final void signInSilently() {
        checkCallerIsGooglePlay();
        Storage store = Storage.getInstance(context);
        GoogleSignInAccount account = store.getSavedDefaultGoogleSignInAccount();
        // GoogleSignInOptions.DEFAULT_SIGN_IN is kept when nothing is saved. Saved options are
        // used only together with a saved account.
        GoogleSignInOptions options = GoogleSignInOptions.DEFAULT_SIGN_IN;
        if (account != null) {
            options = store.getSavedDefaultGoogleSignInOptions();
        }
        GoogleSignInClient client = GoogleSignIn.getClient(context, options);
        // The same saved-account check chooses between revokeAccess() and signOut() on the client.
        if (account != null) {
            client.revokeAccess();
        } else {
            client.signOut();
        }
    }
}
