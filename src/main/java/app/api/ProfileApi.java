/*
 * Creates, lists, updates and deletes child profiles, and starts freetime and dinnertime on them,
 * through the /profiles endpoints. Each public method builds its request with a private builder
 * and sends it with executeAsync. It then either updates the ChildRules object from the response
 * before calling back, or shows connection and server error dialogs when it takes no callback.
 * setDinnertime depends on setFreetime through clearFreetime, because active freetime is cleared
 * before dinnertime is booked. fetchProfiles fills the Account settings through ProfileParser and
 * tells empty results from non-empty ones.
 */
package app.api;

import static app.remote.ApiClient.serverUrl;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.account.Account;
import app.apps.ChildRules;
import app.dialog.ChildFragmentLauncher;
import app.parse.ProfileParser;
import app.remote.ApiClient.ApiResponse;
import app.remote.ApiClient.HttpMethod;
import app.remote.ApiRequest;
import app.text.DateTimeUtils;

import com.garvivel.remote.parental.RemoteMainActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only fetchProfiles reads the settings account; every other method works on the ChildRules object
 * it is given.
 */
public class ProfileApi extends BaseProfileApi {

    /**
     * The defaults map onComplete to onConnectionError, onUnauthorized to onServerError and
     * onNetworkError to onJsonError. Implementers handle failures through those three named
     * methods.
     */
    public interface ProfileCallback extends ClientListener {
        void onSuccess();
        void onConnectionError();
        void onServerError();
        void onJsonError();
        @Override default void onComplete() { onConnectionError(); }
        @Override default void onUnauthorized() { onServerError(); }
        @Override default void onNetworkError() { onJsonError(); }
    }

    /**
     * fetchProfiles raises onEmpty when parsing leaves the account with no child profiles.
     */
    public interface ProfilesCallback extends ClientListener {
        void onSuccess();
        void onEmpty();
    }

    public ProfileApi(Context context, Account account) {
        super(context, account);
    }

    /**
     * The POST body is the profile's toJson() payload. createProfile reads the
     * server-assigned id from the response.
     */
    private ApiRequest buildCreateProfileRequest(final ChildRules childProfile) {
        String url = serverUrl + "/profiles";
        return new ApiRequest(HttpMethod.POST, url, childProfile.toJson());
    }

    /**
     * The delete_licenses=true query is always appended, so every profile deletion is sent with
     * that flag.
     */
    private ApiRequest buildDeleteProfileRequest(final ChildRules childProfile) {
        String url = serverUrl + "/profiles" + "/" +
                childProfile.getId() + "?delete_licenses=true";
        return new ApiRequest(HttpMethod.DELETE, url, null);
    }

    /**
     * Returns null if the JSON cannot be built. "tag" is set only for the four schedule types
     * listed, so any other value leaves it out. "message" is added only when the message is
     * non-null.
     */
    private ApiRequest buildDinnertimeRequest(final ChildRules childProfile, final int duration) {
        String url = serverUrl + "/profiles" + "/" + childProfile.getId() + "/dinnertime";
        JSONObject json = new JSONObject();
        try {
            json.put("duration", duration);
            switch (childProfile.getScheduleType()) {
                case Work:
                    json.put("tag", 2); // Work
                    break;
                case Sleep:
                    json.put("tag", 1); // Sleep
                    break;
                case Dinner:
                    json.put("tag", 0); // Dinner
                    break;
                case Other:
                    json.put("tag", 3); // Other
                    break;
            }
            if (childProfile.getMessage() != null) {
                json.put("message", childProfile.getMessage());
            }
        } catch (JSONException e) {
            return null;
        }
        // setDinnertime stores the end of a started dinnertime. An end still
        // in the future therefore means one is running, and it is updated with PUT. A null or past
        // end starts a new one with POST.
        if (childProfile.getDinnertimeEnd() != null && childProfile.getDinnertimeEnd().after(new Date())) {
            return new ApiRequest(HttpMethod.PUT, url, json.toString());
        } else {
            return new ApiRequest(HttpMethod.POST, url, json.toString());
        }
    }

    /**
     * Returns null if the JSON cannot be built. The method depends only on duration: 0 is sent
     * with PUT and any other value with POST to the same URL. So clearFreetime, which passes 0,
     * uses PUT, while setFreetime with 30 uses POST.
     */
    private ApiRequest buildFreetimeRequest(final ChildRules childProfile, final int duration) {
        String url = serverUrl + "/profiles" + "/" + childProfile.getId() + "/freetime";
        JSONObject json = new JSONObject();
        try {
            json.put("duration", duration);
        } catch (JSONException e) {
            return null;
        }
        if (duration == 0) {
            return new ApiRequest(HttpMethod.PUT, url, json.toString());
        } else {
            return new ApiRequest(HttpMethod.POST, url, json.toString());
        }
    }

    /**
     * syncProfile, resetProfile and renameProfile all send the profile's whole toJson payload to
     * its own URL. renameProfile swaps the new name in before calling this.
     */
    private ApiRequest buildUpdateProfileRequest(final ChildRules childProfile) {
        String url = serverUrl + "/profiles" + "/" + childProfile.getId();
        return new ApiRequest(HttpMethod.PUT, url, childProfile.toJson());
    }

    /**
     * The query string is fixed, so every list fetch asks with with_info=notifications,screentime.
     */
    private ApiRequest buildListProfilesRequest() {
        String url = serverUrl + "/profiles?with_info=notifications,screentime";
        return new ApiRequest(HttpMethod.GET, url, null);
    }

    /**
     * On success the server's "freetime" timestamp becomes the profile's freetime end, which
     * setDinnertime checks before booking dinnertime.
     */
    public void setFreetime(final ChildRules childProfile, final int duration,
                            final ProfileCallback profileListener) {
        // A non-success status is reported as onUnauthorized, and a body without a "freetime"
        // string as onNetworkError. The freetime end changes only on full success.
        ApiRequest request = buildFreetimeRequest(childProfile, duration);
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                profileListener.onComplete();
            }

            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(response.getBody());
                        String freetime = json.getString("freetime");
                        Date freetimeEnd = DateTimeUtils.parseTimestamp(freetime);
                        childProfile.setFreetimeEnd(freetimeEnd);
                        profileListener.onSuccess(); // Success
                    } catch (JSONException e) {
                        profileListener.onNetworkError();
                    }
                } else {
                    profileListener.onUnauthorized();
                }
            }
        });
    }

    /**
     * Does nothing unless the profile is locked. The local locked flag is cleared only after the
     * server accepts the PUT, so a failed call leaves the profile locked locally.
     */
    public void resetProfile(final ChildRules childProfile) {
        if (childProfile.getLocked()) {
            ApiRequest request = buildUpdateProfileRequest(childProfile);
            executeAsync(request, new ResponseCallback() {

                @Override
                public void onComplete() {
                    // Here the context must be a RemoteMainActivity, while syncProfile and
                    // renameProfile cast it to FragmentActivity.
                    new ChildFragmentLauncher().showConnectionError((RemoteMainActivity) context);
                }

                @Override
                public void onResponse(ApiResponse response) {
                    if (response.isSuccess()) {
                        // Success
                        childProfile.setLocked(false);
                        showToast();
                    } else {
                        new ChildFragmentLauncher().showServerError((RemoteMainActivity) context);
                    }
                }
            });
        }
    }

    /**
     * Pushes the profile as it stands. Success changes no local state and only shows the toast.
     * With no callback to take, failures show dialogs.
     */
    public void syncProfile(final ChildRules childProfile) {
        ApiRequest request = buildUpdateProfileRequest(childProfile);
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                new ChildFragmentLauncher().showConnectionError((FragmentActivity) context);
            }

            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    // Success
                    showToast();
                } else {
                    new ChildFragmentLauncher().showServerError((FragmentActivity) context);
                }
            }
        });
    }

    public void renameProfile(final ChildRules childProfile, final String name,
                              final DeviceApi.DeviceRenameCallback deviceRenameCallback) {
        // The request carries the new name; the profile keeps the old one until the answer.
        String oldName = childProfile.getName();
        childProfile.setName(name);
        ApiRequest request = buildUpdateProfileRequest(childProfile);
        childProfile.setName(oldName);
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                new ChildFragmentLauncher().showConnectionError((FragmentActivity) context);
            }

            @Override
            public void onResponse(ApiResponse response) {
                // The local name changes only after success, following the toast. The callback may
                // be null and is called last.
                if (response.isSuccess()) {
                    // Success
                    showToast();
                    childProfile.setName(name);
                    if (deviceRenameCallback != null) {
                        deviceRenameCallback.onComplete();
                    }
                } else {
                    new ChildFragmentLauncher().showServerError((FragmentActivity) context);
                }
            }
        });
    }

    /**
     * On success the response's "id" is written into the profile, so URLs built later from getId()
     * address the new record. A missing id goes to onNetworkError, which defaults to onJsonError.
     */
    public void createProfile(final ChildRules childProfile, final ProfileCallback profileListener) {
        ApiRequest request = buildCreateProfileRequest(childProfile);
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                profileListener.onComplete();
            }

            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(response.getBody());
                        childProfile.setId(json.getString("id"));
                        profileListener.onSuccess();
                    } catch (JSONException e) {
                        profileListener.onNetworkError();
                    }
                } else {
                    profileListener.onUnauthorized();
                }
            }
        });
    }

    /**
     * Only the status is checked; the response body is ignored.
     */
    public void deleteProfile(final ChildRules childProfile, final ProfileCallback profileListener) {
        ApiRequest request = buildDeleteProfileRequest(childProfile);
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                profileListener.onComplete();
            }

            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    profileListener.onSuccess(); // Success
                } else {
                    profileListener.onUnauthorized();
                }
            }
        });
    }

    /**
     * A refused request is reported as onUnauthorized. Unparseable JSON is reported as
     * onNetworkError.
     */
    public void fetchProfiles(final ProfilesCallback profileListener) {
        ApiRequest request = buildListProfilesRequest();
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                profileListener.onComplete();
            }

            @Override
            public void onResponse(ApiResponse response) {
                // A refused list ends here without parsing, so settings keeps its earlier
                // profiles.
                if (!response.isSuccess()) {
                    profileListener.onUnauthorized();
                    return;
                }
                try {
                    ProfileParser profileParser = new ProfileParser();
                    profileParser.parseProfiles(response.getBody(), settings);
                    // Emptiness is judged from settings after parsing, not from the raw body.
                    if (settings.getChildProfiles().size() == 0) {
                        profileListener.onEmpty();
                    } else {
                        profileListener.onSuccess();
                    }
                } catch (JSONException e) {
                    profileListener.onNetworkError();
                }
            }
        });
    }

    /**
     * Passing 0 makes buildFreetimeRequest choose PUT. The server's "freetime" reply still becomes
     * the freetime end.
     */
    public void clearFreetime(ChildRules childProfile, ProfileCallback profileListener) {
        setFreetime(childProfile, 0, profileListener);
    }

    public void setDinnertime(final ChildRules childProfile, final int duration,
                              final ProfileCallback profileListener) {
        // Freetime still active (freetime end in the future) is cleared first, and dinnertime is
        // requested only after the clear succeeds. Errors from the clear go straight to the
        // caller. The caller's onComplete runs once for the clear and once for the dinnertime
        // request.
        if (childProfile.getFreetimeEnd() != null && childProfile.getFreetimeEnd().after(new Date())) {
            // actionListener is a ProfileCallback, so the clear's onComplete, onUnauthorized and
            // onNetworkError go through its defaults. They reach the overridden onConnectionError,
            // onServerError and onJsonError, which forward to the caller.
            ProfileCallback actionListener = new ProfileCallback() {
                @Override
                public void onSuccess() {
                    // The dinnertime request is built only now, after the clear.
                    // buildDinnertimeRequest therefore reads the current dinnertime end when it
                    // chooses PUT or POST.
                    ApiRequest request = buildDinnertimeRequest(childProfile, duration);
                    executeAsync(request, new ResponseCallback() {

                        @Override
                        public void onComplete() {
                            profileListener.onComplete();
                        }

                        @Override
                        public void onResponse(ApiResponse response) {
                            if (response.isSuccess()) {
                                try {
                                    JSONObject json = new JSONObject(response.getBody());
                                    // In this branch the dinnertime end comes from the response's
                                    // "dinnertime" timestamp. The other branch derives it from
                                    // "remaining".
                                    String dinnertime = json.getString("dinnertime");
                                    Date dinnertimeEnd = DateTimeUtils.parseTimestamp(dinnertime);
                                    childProfile.setDinnertimeEnd(dinnertimeEnd);
                                    profileListener.onSuccess(); // Success
                                } catch (JSONException e) {
                                    profileListener.onNetworkError();
                                }
                            } else {
                                profileListener.onUnauthorized();
                            }
                        }
                    });
                }

                @Override
                public void onConnectionError() {
                    profileListener.onConnectionError();
                }

                @Override
                public void onServerError() {
                    profileListener.onServerError();
                }

                @Override
                public void onJsonError() {
                    profileListener.onJsonError();
                }
            };
            // Nothing is sent for dinnertime until the clear's onSuccess. If the clear fails, no
            // dinnertime request is made.
            clearFreetime(childProfile, actionListener);
        } else {
            // Without active freetime the dinnertime request is sent at once. Its status and error
            // mapping match the nested branch.
            ApiRequest request = buildDinnertimeRequest(childProfile, duration);
            executeAsync(request, new ResponseCallback() {

                @Override
                public void onComplete() {
                    profileListener.onComplete();
                }

                @Override
                public void onResponse(ApiResponse response) {
                    if (response.isSuccess()) {
                        try {
                            JSONObject json = new JSONObject(response.getBody());
                            int remaining = json.getInt("remaining");
                            // The dinnertime end is now plus "remaining" seconds. For example,
                            // remaining 1800 gives a time 30 minutes from now.
                            Date dinnertimeEnd = DateTimeUtils.addSecondsToDate(new Date(), remaining);
                            childProfile.setDinnertimeEnd(dinnertimeEnd);
                            profileListener.onSuccess(); // Success
                        } catch (JSONException e) {
                            profileListener.onNetworkError();
                        }
                    } else {
                        profileListener.onUnauthorized();
                    }
                }
            });
        }
    }
}
