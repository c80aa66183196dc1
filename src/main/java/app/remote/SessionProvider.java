package app.remote;

import android.content.Context;
import android.os.AsyncTask;

/**
 * A null token leaves its header out, except in get. getBaseUrl must return a non-null value.
 */
public interface SessionProvider {
    void trackTask(AsyncTask<Void, Void, ApiClient.ApiResponse> task);

    String getAuthToken();

    String getSoftwareToken();

    String getBaseUrl(Context context);

    String getNotificationKind();
}
