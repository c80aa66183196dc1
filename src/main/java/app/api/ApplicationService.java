/*
 * Syncs per-profile application rules with the server: it fetches each profile's app list, sends
 * single or batched app updates, and pushes a queue of pending apps. Fetching over several
 * profiles chains one request after another through callbacks, moving to the next profile only
 * after the previous one has loaded. The pending push works the same way, sending the head of the
 * profile's pending list, removing it on success and recursing. Some methods report through an
 * ApplicationCallback, while others show a toast or error dialogs and cast context to
 * RemoteMainActivity for that.
 */
package app.api;

import android.content.Context;

import com.garvivel.remote.parental.RemoteMainActivity;

import app.account.Account;
import app.apps.ChildRules;
import app.device.App;
import app.device.AppCategory;
import app.dialog.ChildFragmentLauncher;
import app.parse.AppListLoader;
import app.remote.ApiClient;
import app.remote.ApiRequest;
import app.remote.AsyncApiClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationService extends BaseProfileApi {
    /**
     * The default turns onNetworkError into onUnauthorized, so a parse failure from the app-list
     * loader reaches callers as onUnauthorized.
     */
    public interface ApplicationCallback extends AsyncApiClient.ClientListener {
        void onSuccess();
        @Override default void onNetworkError() { onUnauthorized(); }
    }

    public ApplicationService(Context context, Account settings) {
        super(context, settings);
    }

    /**
     * apps must be non-empty, since element 0 supplies both the properties and the owner used in
     * the URL. For [A("x"), B(null), C("y")], ids becomes ["x","y"] and every id gets A's
     * properties.
     */
    private ApiRequest buildUpdateRequest(List<App> apps) {
        JSONArray array = new JSONArray();
        for (App app : apps) {
            if (app.getPackageName() != null) {
                array.put(app.getPackageName());
            }
        }
        JSONObject combined = new JSONObject();
        try {
            combined.put("ids", array);
            combined.put("properties", apps.get(0).toJson());
        } catch (JSONException e) {}

        return new ApiRequest(ApiClient.HttpMethod.PUT, buildApplicationsUrl(apps.get(0).getOwner()), combined.toString());
    }

    private String buildApplicationUrl(App app) {
        // The per-app URL is /profiles/{owner id}/applications/{package name} on serverUrl.
        return ApiClient.serverUrl + "/profiles/" + app.getOwner().getId() + "/applications/" + app.getPackageName();
    }

    private ApiRequest buildUpdateApplicationRequest(App app) {
        return new ApiRequest(ApiClient.HttpMethod.PUT, buildApplicationUrl(app), app.toJsonString());
    }

    private String buildApplicationsUrl(ChildRules rules) {
        return ApiClient.serverUrl + "/profiles/" + rules.getId() + "/applications";
    }

    private ApiRequest buildFetchRequest(ChildRules rules) {
        return new ApiRequest(ApiClient.HttpMethod.GET, buildApplicationsUrl(rules), null);
    }

    /**
     * When the rules have no devices, no request is made and onSuccess fires at once.
     * Otherwise onSuccess comes from the loader's listener after it parses the body, or
     * onNetworkError when the body cannot be parsed.
     */
    private void fetchApplications(final ChildRules rules, final ApplicationCallback callback) {
        if (rules.getDeviceList().size() == 0) {
            callback.onSuccess();
            return;
        }

        executeAsync(buildFetchRequest(rules), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                // The loader parses the body into the rules, settings and context. Its listener,
                // not this response callback, decides between onSuccess and onNetworkError.
                AppListLoader loader = new AppListLoader();
                loader.setListener(new AppListLoader.LoadListener() {
                    @Override
                    public void onLoaded() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailed() {
                        callback.onNetworkError();
                    }
                });
                loader.load(response.getBody(), rules, settings, context);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * index must be a valid position in a non-empty list. For three profiles the chain runs 0, 1,
     * 2, and only success at index 2 calls the caller's onSuccess. The first failure ends the
     * chain.
     */
    public void fetchApplicationsSequentially(final int index, final List<ChildRules> rulesList, final ApplicationCallback callback) {
        if (rulesList.size() == 0) {
            callback.onSuccess();
            return;
        }

        fetchApplications(rulesList.get(index), new ApplicationCallback() {
            @Override
            public void onSuccess() {
                if (index == rulesList.size() - 1) {
                    callback.onSuccess();
                } else {
                    fetchApplicationsSequentially(index + 1, rulesList, callback);
                }
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }

            // The inner callback does not override onNetworkError, so the default routes a parse
            // failure through this method to the caller's onUnauthorized.
            @Override
            public void onUnauthorized() {
                callback.onUnauthorized();
            }
        });
    }

    // Sends the first pending application, removes it and recurses until none are left
    public void pushPendingApplications(final ChildRules rules, final ApplicationCallback callback) {
        // For two pending apps: send the first, remove it, recurse, send the second, remove it,
        // recurse, then the empty list ends the chain.
        if (rules.getPendingApps().size() > 0) {
            executeAsync(buildUpdateApplicationRequest(rules.getPendingApps().get(0)), new AsyncApiClient.ResponseCallback() {
                @Override
                public void onResponse(ApiClient.ApiResponse response) {
                    if (response.isSuccess()) {
                        // If the list was emptied while the request was in flight, there is
                        // nothing to remove, so the chain stops with a toast and the callback is
                        // not called.
                        if (rules.getPendingApps().size() == 0) {
                            showToast();
                        } else {
                            rules.getPendingApps().get(0).setFlagged(false);
                            rules.getPendingApps().remove(0);
                            pushPendingApplications(rules, callback);
                        }
                    } else {
                        // Errors show dialogs and stop the chain, and the callback never hears of
                        // them.
                        new ChildFragmentLauncher().showServerError((RemoteMainActivity) context);
                    }
                }

                @Override
                public void onComplete() {
                    new ChildFragmentLauncher().showConnectionError((RemoteMainActivity) context);
                }
            });
        } else {
            // An empty list ends the chain. With no callback, showToast() is called instead.
            if (callback != null) {
                callback.onSuccess();
            } else {
                showToast();
            }
        }
    }

    /**
     * An empty list returns at once without calling the callback. A null callback is allowed, and
     * every outcome is then dropped.
     */
    public void saveApplications(List<App> apps, final ApplicationCallback callback) {
        if (apps.isEmpty()) {
            return;
        }

        executeAsync(buildUpdateRequest(apps), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onUnauthorized();
                    }
                }
            }

            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    public void updateApplicationWithChildren(final App app) {
        final ArrayList<App> changed = new ArrayList<>();
        // Only a category collects members. Each member with an active restriction has its quota
        // and time ranges turned off and is re-dated locally before the request is sent, so these
        // changes stay even if the request fails.
        if (app instanceof AppCategory) {
            for (App member : ((AppCategory)app).getApps()) {
                if (member.hasActiveRestriction()) {
                    member.setQuotaEnabled(false);
                    member.setTimeRangesEnabled(false);
                    member.setModificationDate(new Date());
                    changed.add(member);
                }
            }
        }

        executeAsync(buildUpdateApplicationRequest(app), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                // A non-category app or a category with no restricted members leaves changed
                // empty, which saveApplications treats as a no-op.
                if (response.isSuccess()) {
                    app.setFlagged(false);
                    app.setModificationDate(new Date());

                    // The members are saved in one batch only after the category update succeeds.
                    // No callback is given, so its outcome is not reported, and showToast() runs
                    // without waiting for it.
                    saveApplications(changed, null);
                    showToast();
                } else {
                    new ChildFragmentLauncher().showServerError((RemoteMainActivity) context);
                }
            }

            @Override
            public void onComplete() {
                new ChildFragmentLauncher().showConnectionError((RemoteMainActivity) context);
            }
        });
    }

    /**
     * callback must not be null. On success showToast() runs before callback.onSuccess().
     */
    public void updateApplication(final App app, final ApplicationCallback callback) {
        executeAsync(buildUpdateApplicationRequest(app), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                if (response.isSuccess()) {
                    // The flag is cleared and the date stamped only on success. A failure goes to
                    // onUnauthorized and shows no dialog.
                    app.setFlagged(false);
                    app.setModificationDate(new Date());
                    showToast();
                    callback.onSuccess();
                } else {
                    callback.onUnauthorized();
                }
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }
}
