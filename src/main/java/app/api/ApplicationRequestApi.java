/*
 * Loads and updates application requests for child profiles through the
 * /profiles/{id}/applications/requests endpoints. The private builders assemble each ApiRequest,
 * and the public methods send it with executeAsync. They then turn each ResponseCallback outcome
 * into a call on the caller's callback. processRequests walks a profile list one profile at a time
 * and starts the next fetch only from the previous one's success. EventLoader writes the parsed
 * events into the ChildRules objects and the shared Account settings.
 */
package app.api;

import static app.remote.ApiClient.serverUrl;

import android.content.Context;

import app.account.Account;
import app.apps.ChildRules;
import app.event.AppEvent;
import app.parse.EventLoader;
import app.remote.ApiClient.ApiResponse;
import app.remote.ApiClient.HttpMethod;
import app.remote.ApiRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationRequestApi extends BaseProfileApi {

    /**
     * Used by processRequests. It adds only onSuccess to ClientListener, so failures arrive
     * through onComplete, onUnauthorized and onNetworkError.
     */
    public interface RequestsCallback extends ClientListener {
        void onSuccess();
    }

    /**
     * The defaults fold the three ClientListener outcomes into two methods: onComplete and
     * onNetworkError become onFailure, and onUnauthorized becomes onSyncError. An implementer
     * therefore writes only onSuccess, onFailure and onSyncError.
     */
    public interface ApplicationRequestCallback extends ClientListener {
        void onSuccess();
        void onFailure();
        void onSyncError();
        @Override default void onComplete() { onFailure(); }
        @Override default void onUnauthorized() { onSyncError(); }
        @Override default void onNetworkError() { onFailure(); }
    }

    public ApplicationRequestApi(Context context, Account account) {
        super(context, account);
    }

    /**
     * A profile with no devices is skipped without a request. Otherwise the body is handed
     * to EventLoader without checking response success. The callback's onSuccess fires from the
     * loader's listener, not from this method.
     */
    private void processPendingRequests(final ChildRules childProfile, final RequestsCallback callback) {
        if (childProfile.getDeviceList().size() != 0) {
            ApiRequest request = buildRequestsList(childProfile);
            executeAsync(request, new ResponseCallback() {

                @Override
                public void onComplete() {
                    callback.onComplete();
                }

                @Override
                public void onResponse(ApiResponse response) {
                    EventLoader eventLoader = new EventLoader();
                    eventLoader.setListener(profile -> callback.onSuccess());
                    eventLoader.loadEvents(response.getBody(), childProfile, settings);
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * The PUT targets the request's own URL, built from the event's profile id and request id. The
     * body is the event's toJson output, so the server receives the event as it stands when this
     * is called.
     */
    private ApiRequest buildApplicationRequestUpdate(final AppEvent appEvent) {
        ChildRules childProfile = appEvent.getProfile();
        String url = serverUrl + "/profiles" + "/" + childProfile.getId() +
                "/applications/requests" + "/" + appEvent.getRequestId();
        return new ApiRequest(HttpMethod.PUT, url, appEvent.toJson().toString());
    }

    private ApiRequest buildApplicationRequestGet(final ChildRules childProfile, final String requestId) {
        String url = serverUrl + "/profiles" + "/" + childProfile.getId() +
                "/applications/requests" + "/" + requestId;
        return new ApiRequest(HttpMethod.GET, url, null);
    }

    private ApiRequest buildRequestsList(final ChildRules childProfile) {
        String url = serverUrl + "/profiles" + "/" + childProfile.getId() +
                "/applications/requests";
        return new ApiRequest(HttpMethod.GET, url, null);
    }

    /**
     * Fetches one request by id. A non-success status is reported as onUnauthorized, and a body
     * that is not a JSON object is reported as onNetworkError. Only a parsed body reaches
     * onSuccess.
     */
    public void loadApplicationRequest(final ChildRules childProfile, final String requestId,
                                       final RequestsCallback callback) {
        ApiRequest request = buildApplicationRequestGet(childProfile, requestId);
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(response.getBody());
                        EventLoader eventLoader = new EventLoader();
                        // The count is taken before parsing so that the size difference afterwards
                        // gives the number of added requests. For example, 4 known and 5 after
                        // gives +1 pending, while an unchanged size leaves the pending count as it
                        // was.
                        int known = childProfile.getRequests().size();
                        eventLoader.parseEvent(json, childProfile);
                        // A request the profile did not hold yet raises its pending count by one.
                        childProfile.setPendingRequests(childProfile.getPendingRequests() + childProfile.getRequests().size() - known);
                        callback.onSuccess();
                    } catch (JSONException e) {
                        callback.onNetworkError();
                    }
                } else {
                    callback.onUnauthorized();
                }
            }
        });
    }

    /**
     * Recursive walk starting at index. Each profile's fetch starts only after the previous one's
     * onSuccess, so the fetches run one after another. An empty list succeeds at once; otherwise
     * index must lie inside the list. Any failure is forwarded and ends the walk. With three
     * profiles and a network error on the second, the third is never fetched.
     */
    public void processRequests(final int index, final List<ChildRules> children,
                                final RequestsCallback callback) {
        if (children.size() == 0) {
            callback.onSuccess();
        } else {
            processPendingRequests(children.get(index), new RequestsCallback() {

                @Override
                public void onSuccess() {
                    // Only the last index finishes the chain. For a list of 3, indices 0 and 1
                    // recurse and index 2 calls the caller's onSuccess.
                    if (index != children.size() - 1) {
                        processRequests(index + 1, children, callback);
                    } else {
                        // Done
                        callback.onSuccess();
                    }
                }

                @Override
                public void onComplete() {
                    callback.onComplete();
                }

                @Override
                public void onUnauthorized() {
                    callback.onUnauthorized();
                }

                @Override
                public void onNetworkError() {
                    callback.onNetworkError();
                }
            });
        }
    }

    /**
     * Only the status is checked. Any non-success status goes to onUnauthorized, which the
     * interface default turns into onSyncError.
     */
    public void updateApplicationRequest(final AppEvent appEvent, final ApplicationRequestCallback callback) {
        ApiRequest request = buildApplicationRequestUpdate(appEvent);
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
