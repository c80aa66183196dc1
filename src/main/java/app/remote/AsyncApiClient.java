/*
 * Runs an ApiRequest off the main thread with AsyncTask and reports the result to a callback on
 * the main thread. Each executeAsync call cancels the previous task without interrupting it, so
 * that task's onPostExecute is skipped and only the newest callback is normally reached. The
 * session receives each task to track before it starts.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

public abstract class AsyncApiClient extends ApiClient {

    private AsyncTask<Void, Void, ApiResponse> loadTask;

    public AsyncApiClient(Context context, SessionProvider sessionProvider) {
        super(context, sessionProvider);
    }

    public final void executeAsync(final ApiRequest request, final ResponseCallback callback) {
        if (loadTask != null) loadTask.cancel(false);
        loadTask = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                try {
                    return request.execute(AsyncApiClient.this);
                }
                catch (IOException e) {
                    // This covers a POST without a body and failures rethrown by get.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                super.onPostExecute(response);
                // A null result, from an unhandled status, an exception or a POST without a body,
                // goes to onComplete instead of onResponse.
                if (response != null)
                    callback.onResponse(response);
                else callback.onComplete();
            }
        };
        session.trackTask(loadTask);
        loadTask.execute();
    }

    public final void showToast() {
        Context ctx = context;
        // Shows nothing without a context; otherwise a long toast with the changes-saved text.
        if (ctx == null) return;
        Toast.makeText(ctx, ctx.getString(StringResources.changesSaved), Toast.LENGTH_LONG).show();
    }

    /**
     * ClientListener and ResponseCallback share onComplete through the private VoidCallback.
     */
    public interface ClientListener extends VoidCallback {
        @Override
        void onComplete();

        void onNetworkError();

        void onUnauthorized();
    }

    public interface ResponseCallback extends VoidCallback {
        void onResponse(ApiResponse response);
    }

    private interface VoidCallback{
        void onComplete();
    }
}
