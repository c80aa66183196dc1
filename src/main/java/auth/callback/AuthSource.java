package auth.callback;

import tasks.AsyncResult;

public interface AuthSource {

    String getAccountName();

    /**
     * Provides the account asynchronously, alongside the direct getAccountName.
     */
    AsyncResult<String> getAccountTask();

    interface Listener {
    }

    void setListener(Listener listener);
}
