package app.api;

import android.content.Context;

import app.account.Account;
import app.apps.ChildRules;
import app.device.App;
import app.parse.DurationReportLoader;
import app.parse.ReportLoader;
import app.parse.UsageLoader;
import app.parse.UsageParser;
import app.remote.ApiClient;
import app.remote.ApiRequest;
import app.remote.AsyncApiClient;
import app.text.DateTimeUtils;

import com.google.common.net.UrlEscapers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads report data for child profiles. A full report sync runs in three stages: applications,
 * then phone calls, then messages. Each stage starts only after the previous stage's loader hands
 * back the rules. Stats are fetched separately for each profile. onComplete and onNetworkError are
 * passed straight to the caller's callback, and SyncManager treats onComplete as a connection
 * failure.
 */
public class ReportSync extends BaseProfileApi {
    /**
     * Holds callbacks that syncProfile parked while a report sync for the same rules was already
     * running. finishLoad fires each one and removes it. The map is static, so every ReportSync
     * instance shares it. It keeps one entry per rules, so a second parked callback replaces the
     * first.
     */
    private static Map<ChildRules, ReportCallback> pending = new HashMap<>();

    public interface ReportCallback extends AsyncApiClient.ClientListener {
        void onSuccess();
        @Override default void onUnauthorized() { onNetworkError(); }
    }

    public ReportSync(Context context, Account account) {
        super(context, account);
    }

    /**
     * With fromToday, the query adds from= set to the start of tomorrow in ISO-8601. The value is
     * form-escaped, so ':' and '+' survive; a bare '+' would be decoded as a space. For example,
     * an offset "+02:00" goes out as "%2B02%3A00". Without fromToday, the whole report is
     * requested.
     */
    private ApiRequest applicationsRequest(ChildRules childRules, boolean fromToday) {
        if (fromToday) {
            String tomorrow = DateTimeUtils.formatIso8601(DateTimeUtils.getTomorrowStart());
            String param = UrlEscapers.urlFormParameterEscaper().escape(tomorrow);
            String url = ApiClient.serverUrl + "/profiles/" + childRules.getId() + "/reports/applications?from=" + param;
            return new ApiRequest(ApiClient.HttpMethod.GET, url, null);
        }
        String url = ApiClient.serverUrl + "/profiles/" + childRules.getId() + "/reports/applications";
        return new ApiRequest(ApiClient.HttpMethod.GET, url, null);
    }

    /**
     * The body is {"ids":["<package name>"]} and is posted to the app owner's profile. Returns
     * null if the JSON cannot be built.
     */
    private ApiRequest statsPostRequest(App app) {
        JSONArray ids = new JSONArray();
        ids.put(app.getPackageName());
        JSONObject body = new JSONObject();
        try {
            body.put("ids", ids);
        } catch (JSONException e) {
            return null;
        }
        String url = ApiClient.serverUrl + "/profiles/" + app.getOwner().getId() + "/reports/applications/stats";
        return new ApiRequest(ApiClient.HttpMethod.POST, url, body.toString());
    }

    private ApiRequest statsRequest(ChildRules childRules) {
        String url = ApiClient.serverUrl + "/profiles/" + childRules.getId() + "/reports/applications/stats";
        return new ApiRequest(ApiClient.HttpMethod.GET, url, null);
    }

    /**
     * Uses the same from= rule as applicationsRequest.
     */
    private ApiRequest phoneCallsRequest(ChildRules childRules, boolean fromToday) {
        if (fromToday) {
            String tomorrow = DateTimeUtils.formatIso8601(DateTimeUtils.getTomorrowStart());
            String param = UrlEscapers.urlFormParameterEscaper().escape(tomorrow);
            String url = ApiClient.serverUrl + "/profiles/" + childRules.getId() + "/reports/phone_calls?from=" + param;
            return new ApiRequest(ApiClient.HttpMethod.GET, url, null);
        }
        String url = ApiClient.serverUrl + "/profiles/" + childRules.getId() + "/reports/phone_calls";
        return new ApiRequest(ApiClient.HttpMethod.GET, url, null);
    }

    /**
     * First stage. Its loader's listener starts downloadPhoneCalls with the rules the loader
     * returns, so the next stage sees what this one loaded.
     */
    private void downloadApplications(ChildRules childRules, boolean fromToday, ReportCallback callback) {
        executeAsync(applicationsRequest(childRules, fromToday), new AsyncApiClient.ResponseCallback() {
            private void onLoaded(boolean fromToday, ReportCallback reportListener, ChildRules loaded) {
                downloadPhoneCalls(loaded, fromToday, reportListener);
            }

            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                UsageLoader loader = new UsageLoader();

                loader.setListener(loaded -> {
                    onLoaded(fromToday, callback, loaded);
                });
                loader.load(response.getBody(), childRules, fromToday, settings);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    private void downloadMessages(ChildRules childRules, boolean fromToday, ReportCallback callback) {
        executeAsync(messagesRequest(childRules, fromToday), new AsyncApiClient.ResponseCallback() {
            // Last stage. Only a full sync (fromToday false) marks the profile fully loaded. Clearing
            // reportsSyncing ends the in-progress state that syncProfile set, so a later sync starts a
            // download instead of waiting in pending.
            private static void finishLoad(boolean fromToday, ReportCallback localListener, ChildRules loadedRules) {
                if (!fromToday) {
                    loadedRules.setFullyLoaded(true);
                }
                loadedRules.setReportsSyncing(false);
                // The caller's own listener is notified before any parked one. The parked one is
                // skipped when it is the same object, so a listener does not get onSuccess twice
                // here.
                localListener.onSuccess();
                // A sync requested while this one was running waits in pending until it finishes
                if (pending.containsKey(loadedRules) && pending.get(loadedRules) != localListener) {
                    pending.get(loadedRules).onSuccess();
                    pending.remove(loadedRules);
                }
            }

            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                ReportLoader loader = new ReportLoader();
                loader.setListener(loadedRules -> finishLoad(fromToday, callback, loadedRules));
                loader.loadReports(response.getBody(), childRules, fromToday, settings);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * Second stage. It hands off to downloadMessages with the rules its loader returns.
     */
    private void downloadPhoneCalls(ChildRules childRules, boolean fromToday, ReportCallback callback) {
        executeAsync(phoneCallsRequest(childRules, fromToday), new AsyncApiClient.ResponseCallback() {
            private void onLoaded(boolean fromToday, ReportCallback reportListener, ChildRules loaded) {
                downloadMessages(loaded, fromToday, reportListener);
            }

            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                DurationReportLoader loader = new DurationReportLoader();

                loader.setListener(loadedRules -> {
                    onLoaded(fromToday, callback, loadedRules);
                });
                loader.loadDurationReports(response.getBody(), childRules, fromToday, settings);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * Uses the same from= rule as applicationsRequest.
     */
    private ApiRequest messagesRequest(ChildRules childRules, boolean fromToday) {
        if (fromToday) {
            String tomorrow = DateTimeUtils.formatIso8601(DateTimeUtils.getTomorrowStart());
            String param = UrlEscapers.urlFormParameterEscaper().escape(tomorrow);
            String url = ApiClient.serverUrl + "/profiles/" + childRules.getId() + "/reports/messages?from=" + param;
            return new ApiRequest(ApiClient.HttpMethod.GET, url, null);
        }
        String url = ApiClient.serverUrl + "/profiles/" + childRules.getId() + "/reports/messages";
        return new ApiRequest(ApiClient.HttpMethod.GET, url, null);
    }

    /**
     * Stats for one profile. A body that is not a JSON object is reported as onNetworkError, not
     * onComplete.
     */
    private void downloadStats(ChildRules childRules, ReportCallback callback) {
        if (statsRequest(childRules) == null) {
            callback.onSuccess();
            return;
        }
        executeAsync(statsRequest(childRules), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                try {
                    JSONObject object = new JSONObject(response.getBody());
                    new UsageParser().applyUsageAll(object, childRules);
                    callback.onSuccess();
                } catch (JSONException e) {
                    callback.onNetworkError();
                }
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * reportsSyncing serves as the in-progress flag for these rules. Rules with no devices
     * succeed at once without a request. fromNow always starts a new download, even while one is
     * running. Otherwise, a running sync parks the callback in pending until finishLoad.
     */
    public void syncProfile(ChildRules childRules, boolean fromNow, ReportCallback callback) {
        if (childRules.getDeviceList().isEmpty()) {
            callback.onSuccess();
        } else if (fromNow || !childRules.isReportsSyncing()) {
            childRules.setReportsSyncing(true);
            downloadApplications(childRules, fromNow, callback);
        } else {
            pending.put(childRules, callback);
        }
    }

    /**
     * Syncs profiles one at a time starting at index, always with fromNow true, so none is parked
     * in pending. The next profile starts only after onSuccess. An error is forwarded and the
     * remaining profiles are skipped. When the list is not empty, index must be below its size.
     * Example: with 3 profiles from index 0, the caller's onSuccess fires once, after index 2.
     */
    public void syncProfilesFrom(int index, List<ChildRules> profiles, ReportCallback callback) {
        if (profiles.isEmpty()) {
            callback.onSuccess();
        } else {
            syncProfile(profiles.get(index), true, new ReportCallback() {
                @Override
                public void onSuccess() {
                    if (index != profiles.size() - 1) {
                        syncProfilesFrom(index + 1, profiles, callback);
                    } else {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onComplete() {
                    callback.onComplete();
                }

                @Override
                public void onNetworkError() {
                    callback.onNetworkError();
                }
            });
        }
    }

    /**
     * The JSON array in the response is applied to this one app. A body that fails to parse is
     * reported as onNetworkError.
     */
    public void syncStats(App app, ReportCallback callback) {
        executeAsync(statsPostRequest(app), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                try {
                    JSONArray array = new JSONArray(response.getBody());
                    new UsageParser().applyUsageFirst(array, app);
                    callback.onSuccess();
                } catch (JSONException e) {
                    callback.onNetworkError();
                }
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * Removes each profile from the list once its stats succeed. On full success the list ends up
     * empty; otherwise it still holds the failed profile and those after it. Pass a mutable list
     * that is not needed afterwards; SyncManager passes a copy.
     */
    public void syncAllStats(List<ChildRules> profiles, ReportCallback callback) {
        if (profiles.isEmpty()) {
            callback.onSuccess();
        } else {
            downloadStats(profiles.get(0), new ReportCallback() {
                @Override
                public void onSuccess() {
                    profiles.remove(0);
                    syncAllStats(profiles, callback);
                }

                @Override
                public void onComplete() {
                    callback.onComplete();
                }

                @Override
                public void onNetworkError() {
                    callback.onNetworkError();
                }
            });
        }
    }
}
