package signin;

import android.os.IInterface;

/**
 * The caller's side of a sign-in service call: its binder is passed along with the request so the
 * service can answer.
 */
public interface SignInCallbacks extends IInterface {
}
