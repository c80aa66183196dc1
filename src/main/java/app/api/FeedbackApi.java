/*
 * Posts a feedback score with an optional text opinion to /nps under apiUrl rather than serverUrl.
 * buildFeedbackJson gathers the score, the current time and device details, and
 * buildFeedbackRequest wraps them in a POST. sendFeedback maps the outcome onto FeedbackCallback.
 */
package app.api;

import static app.remote.ApiClient.apiUrl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.account.Account;
import app.remote.ApiClient.ApiResponse;
import app.remote.ApiClient.HttpMethod;
import app.remote.ApiRequest;
import app.text.DateTimeUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackApi extends BaseProfileApi {

    /**
     * The defaults route onComplete to onFailure and both onUnauthorized and onNetworkError to
     * onError. An implementer handles only onSuccess, onFailure and onError.
     */
    public interface FeedbackCallback extends ClientListener {
        void onSuccess();
        void onFailure();
        void onError();
        @Override default void onComplete() { onFailure(); }
        @Override default void onUnauthorized() { onError(); }
        @Override default void onNetworkError() { onError(); }
    }

    public FeedbackApi(Context context, Account account) {
        super(context, account);
    }

    /**
     * A null or empty opinion leaves the "opinion" key out rather than sending an empty string.
     * The date is the current time in ISO 8601, and os_version is the integer SDK level. A JSON
     * failure is ignored and the partly filled object is returned.
     */
    private JSONObject buildFeedbackJson(final int note, final String opinion) {
        JSONObject json = new JSONObject();
        try {
            json.put("note", note);
            if (!TextUtils.isEmpty(opinion)) {
                json.put("opinion", opinion);
            }
            json.put("date", DateTimeUtils.formatIso8601(new Date()));
            json.put("version", 152);
            json.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
            json.put("os_version", Build.VERSION.SDK_INT);
            json.put("callback", AppIdentity.getCallback());
        } catch (JSONException ignored) {
        }
        return json;
    }

    private ApiRequest buildFeedbackRequest(final JSONObject feedback) {
        String url = apiUrl + "/nps";
        return new ApiRequest(HttpMethod.POST, url, feedback.toString());
    }

    /**
     * The JSON is built at call time, so "date" is the moment of sending. A non-success status
     * reaches the caller as onError through onUnauthorized.
     */
    public void sendFeedback(final int note, final String opinion, final FeedbackCallback callback) {
        JSONObject feedback = buildFeedbackJson(note, opinion);
        ApiRequest request = buildFeedbackRequest(feedback);
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    // Success
                    callback.onSuccess();
                } else {
                    callback.onUnauthorized();
                }
            }
        });
    }
}
