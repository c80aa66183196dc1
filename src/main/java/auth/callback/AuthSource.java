package auth.callback;

import com.google.android.gms.tasks.Task;

/**
 * Contract for an account name, given directly or as a Task, plus a listener with no methods.
 */
public interface AuthSource {

    String getAccountName();

    Task<String> getAccountTask();

    interface Listener {
    }

    void setListener(Listener listener);
}
