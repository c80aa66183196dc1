/*
 * Wraps the account endpoints: sign-up, login, license refresh, account and config settings, the
 * sponsorship link and resending verification. Each public method builds an ApiRequest with a
 * private builder, sends it through executeAsync and turns the reply into calls on its callback or
 * on the shared Account. Login and refresh write plan, expiry and session data into that Account,
 * and later requests read from it: for example, the sponsorship request uses the tracking id that
 * sign-up or login stored. The callback interfaces use default methods to route the generic
 * listener events to their own named outcomes.
 */
package app.api;

import android.content.Context;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;

import app.account.Account;
import app.dialog.ChildFragmentLauncher;
import app.remote.ApiClient;
import app.remote.ApiRequest;
import app.remote.AsyncApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountService extends BaseProfileApi {

    /**
     * The defaults route a completion event to onConnectionError, and both onUnauthorized and
     * onNetworkError to onServerError, so a resendVerification caller only needs to handle three
     * outcomes.
     */
    public interface ResultCallback extends AsyncApiClient.ClientListener {
        void onSuccess();
        void onConnectionError();
        void onServerError();
        @Override default void onComplete() { onConnectionError(); }
        @Override default void onUnauthorized() { onServerError(); }
        @Override default void onNetworkError() { onServerError(); }
    }

    public interface SimpleCallback {
        void onSuccess();
    }

    /**
     * Adds only onSuccess and gives no defaults, so an implementer also receives the listener's
     * own onComplete and onNetworkError events directly.
     */
    public interface SettingsCallback extends AsyncApiClient.ClientListener {
        void onSuccess();
    }

    public interface UrlCallback {
        void onSuccess(String url);
        void onFailure();
    }

    /**
     * JSON failures in signUp call onNetworkError, which this default turns into onJsonError, and
     * status or code mismatches call onUnauthorized, which ends up at onServerError.
     */
    public interface SignupCallback extends AsyncApiClient.ClientListener {
        void onSuccess();
        void onAccountAlreadyCreated();
        void onIncorrectLogin();
        void onError(String message);
        void onConnectionError();
        void onServerError();
        void onJsonError();
        @Override default void onComplete() { onConnectionError(); }
        @Override default void onUnauthorized() { onServerError(); }
        @Override default void onNetworkError() { onJsonError(); }
    }

    /**
     * Used by refreshLicense, which may pass it as null; it has no defaults, so the listener
     * events arrive unchanged.
     */
    public interface LicenseCallback extends AsyncApiClient.ClientListener {
        void onSuccess();
    }

    /**
     * The onUnauthorized default means login's error codes 100 and 101 reach onUnknownLogin, which
     * is the same outcome as code 1501.
     */
    public interface LicenseErrorCallback extends AsyncApiClient.ClientListener {
        void onSuccess();
        void onTrialNotActivated();
        void onUnknownLogin();
        void onPremiumActivated();
        void onPremiumNotActivated();
        void onPasswordIncorrect();
        void onSessionExpired();
        void onConnectionError();
        void onServerError();
        void onJsonError();
        @Override default void onComplete() { onConnectionError(); }
        @Override default void onUnauthorized() { onUnknownLogin(); }
        @Override default void onNetworkError() { onJsonError(); }
    }

    public AccountService(Context context, Account settings) {
        super(context, settings);
    }

    /**
     * Shared by login, refreshLicense and ping, so all three send the same credentials JSON from
     * settings to signinPath.
     */
    private ApiRequest buildPostRequest() {
        return new ApiRequest(ApiClient.HttpMethod.POST, signinPath, settings.toLoginJson());
    }

    private ApiRequest buildSignupRequest(String body) {
        return new ApiRequest(ApiClient.HttpMethod.POST, context.getString(R.string.signup_url), body);
    }

    /**
     * isUpdate selects a PUT of the stats JSON or a bodyless GET, both sent to the same /account
     * path on serverUrl.
     */
    private ApiRequest buildAccountRequest(boolean isUpdate) {
        if (isUpdate) {
            return new ApiRequest(ApiClient.HttpMethod.PUT, ApiClient.serverUrl + "/account", settings.toStatsJson());
        } else {
            return new ApiRequest(ApiClient.HttpMethod.GET, ApiClient.serverUrl + "/account", null);
        }
    }

    /**
     * Like buildAccountRequest, but the path is on apiUrl and the PUT body is the notification
     * JSON.
     */
    private ApiRequest buildConfigRequest(boolean isUpdate) {
        if (isUpdate) {
            return new ApiRequest(ApiClient.HttpMethod.PUT, ApiClient.apiUrl + "/config", settings.toNotificationJson());
        } else {
            return new ApiRequest(ApiClient.HttpMethod.GET, ApiClient.apiUrl + "/config", null);
        }
    }

    private ApiRequest buildSponsorshipRequest() {
        // The sponsorship URL is a string resource formatted with the stored tracking id, so it
        // depends on sign-up or login having stored one.
        return new ApiRequest(ApiClient.HttpMethod.GET, context.getString(R.string.url_sponsorship_generator, settings.getTrackingId()), null);
    }

    private ApiRequest buildResendRequest() {
        return new ApiRequest(ApiClient.HttpMethod.POST, ApiClient.apiUrl + "/resend", settings.toCredentialsJson());
    }

    /**
     * Each key is optional, and a missing key leaves the stored value untouched. Any
     * JSONException, including a body that is not JSON, is reported as onNetworkError.
     */
    public void loadAccountSettings(final SettingsCallback callback) {
        executeAsync(buildAccountRequest(false), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                try {
                    // The status code is not checked, so an error reply is parsed like a success
                    // and fails only if its body is not a JSON object or holds a non-boolean
                    // value.
                    JSONObject object = new JSONObject(response.getBody());
                    if (object.has("collect_stats")) {
                        boolean collectStats = object.getBoolean("collect_stats");
                        settings.setCollectStats(collectStats);
                    }
                    if (object.has("notify_request")) {
                        boolean requestAlert = object.getBoolean("notify_request");
                        // These write through setRequestNotice and setNewAppAlert, which are
                        // different setters from the ones loadConfigSettings uses for the same
                        // keys.
                        settings.setRequestNotice(requestAlert);
                    }
                    if (object.has("notify_new_app")) {
                        boolean newAlert = object.getBoolean("notify_new_app");
                        settings.setNewAppAlert(newAlert);
                    }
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
     * Reads only the two notification keys and applies them through setRequestAlert and
     * setNewAppNotice; missing keys are skipped and parse failures go to onNetworkError.
     */
    public void loadConfigSettings(final SettingsCallback callback) {
        executeAsync(buildConfigRequest(false), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                try {
                    JSONObject object = new JSONObject(response.getBody());
                    if (object.has("notify_request")) {
                        boolean requestAlert = object.getBoolean("notify_request");
                        settings.setRequestAlert(requestAlert);
                    }
                    if (object.has("notify_new_app")) {
                        boolean newAlert = object.getBoolean("notify_new_app");
                        settings.setNewAppNotice(newAlert);
                    }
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
     * The body is sent as given. Only 200 and 201 count as success; a 400 is decoded into a
     * specific outcome, and every other status goes to onUnauthorized.
     */
    public void signUp(String body, final SignupCallback callback) {
        executeAsync(buildSignupRequest(body), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                try {
                    int statusCode = response.getStatusCode();
                    if (statusCode == 200 || statusCode == 201) {
                        JSONObject object = new JSONObject(response.getBody());
                        if (object.has("id")) {
                            // The returned id is stored as the tracking id, and later requests
                            // such as the sponsorship link read it from there.
                            settings.setTrackingId(object.getString("id"));
                        }
                        callback.onSuccess();
                    } else if (statusCode == 400) {
                        JSONObject errorResponse = new JSONObject(response.getBody());
                        if (errorResponse.has("error")) {
                            JSONObject error = errorResponse.getJSONObject("error");
                            int errorCode = error.getInt("code");
                            // For example, a 400 with {"error":{"code":101,"extra":"email"}} calls
                            // onError("email"). A code of 101 without an "extra" string throws and
                            // so ends in onNetworkError.
                            if (errorCode == 101) {
                                String errorField = error.getString("extra");
                                callback.onError(errorField);
                            } else if (errorCode == 111) {
                                callback.onAccountAlreadyCreated();
                            } else if (errorCode == 1001) {
                                callback.onIncorrectLogin();
                            } else {
                                // Unrecognised codes, and a 400 without an "error" object, go
                                // through onUnauthorized, which the default maps to onServerError.
                                callback.onUnauthorized();
                            }
                        } else {
                            callback.onUnauthorized();
                        }
                    } else {
                        callback.onUnauthorized();
                    }
                } catch (JSONException e) {
                    // A missing "code" or a body that is not JSON lands here, which the default
                    // turns into onJsonError.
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
     * Only a 200 updates settings. A 400 is mapped by its top-level "code", and any other status
     * calls onServerError.
     */
    public void login(final LicenseErrorCallback callback) {
        executeAsync(buildPostRequest(), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                try {
                    int statusCode = response.getStatusCode();
                    if (statusCode == 200) {
                        JSONObject object = new JSONObject(response.getBody());

                        // If "nps" is present, all of n1, n2 and n3 must be ints. If n2 is
                        // missing, n1 has already been stored when the JSONException reaches
                        // onNetworkError.
                        if (object.has("nps")) {
                            JSONObject nps = object.getJSONObject("nps");
                            settings.setAlertLaunch1(nps.getInt("n1"));
                            settings.setAlertLaunch2(nps.getInt("n2"));
                            settings.setAlertLaunch3(nps.getInt("n3"));
                        }

                        // Update plan info
                        if (object.getJSONObject("license").getString("type").contentEquals("premium")) {
                            settings.setPlanType("premium");
                        } else {
                            settings.setPlanType("trial");
                        }
                        // A null or absent end_date leaves the previously stored expiry in place,
                        // unlike refreshLicense, which then writes a fallback value.
                        if (!object.getJSONObject("license").isNull("end_date")) {
                            String premiumExpiry = object.getJSONObject("license").getString("end_date");
                            settings.setPremiumExpiry(premiumExpiry);
                        }

                        // Save session
                        settings.setSessionToken(object.getString("auth_token"));
                        // auth_token is required and read before these optional keys, so if it is
                        // missing the plan has been saved but the tokens have not, and the
                        // callback gets onNetworkError.
                        if (object.has("software_token")) {
                            settings.setSoftwareToken(object.getString("software_token"));
                        }
                        if (object.has("tracking_id")) {
                            settings.setTrackingId(object.getString("tracking_id"));
                        }
                        callback.onSuccess();
                    } else if (statusCode == 400) {
                        JSONObject errorResponse = new JSONObject(response.getBody());
                        int errorCode = errorResponse.getInt("code");
                        // 100 and 101 go through onUnauthorized, which the default maps to
                        // onUnknownLogin.
                        if (errorCode == 100 || errorCode == 101) {
                            callback.onUnauthorized();
                        } else if (errorCode == 1501) {
                            callback.onUnknownLogin();
                        } else if (errorCode == 1503) {
                            callback.onPasswordIncorrect();
                        } else if (errorCode == 1506) {
                            callback.onPremiumActivated();
                        } else if (errorCode == 1502) {
                            String param = errorResponse.getString("param");
                            // The param decides between the two not-activated outcomes. Any other
                            // param value calls no callback at all.
                            if (param.contentEquals("trial")) {
                                callback.onTrialNotActivated();
                            } else if (param.contentEquals("premium")) {
                                callback.onPremiumNotActivated();
                            }
                        } else if (errorCode == 1003) {
                            callback.onSessionExpired();
                        } else {
                            callback.onServerError();
                        }
                    } else {
                        // Any status other than 200 or 400 counts as a server error, and so does a
                        // 400 with an unlisted code.
                        callback.onServerError();
                    }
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
     * UrlCallback has no completion method, so completion is reported through onFailure.
     */
    public void fetchSponsorshipUrl(final UrlCallback callback) {
        executeAsync(buildSponsorshipRequest(), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                try {
                    // The status is not checked; a body without a "url" string is reported as
                    // onFailure.
                    JSONObject object = new JSONObject(response.getBody());
                    String url = object.getString("url");
                    callback.onSuccess(url);
                } catch (JSONException e) {
                    callback.onFailure();
                }
            }

            @Override
            public void onComplete() {
                callback.onFailure();
            }
        });
    }

    /**
     * Success calls showToast(), and failure opens the notifications screen. Completion opens the
     * app-blocks screen. context is cast to RemoteMainActivity, so this service must be built with
     * that activity, or a ClassCastException follows.
     */
    public void updateAccount() {
        // Sends the stats JSON from settings. The outcome is shown through a toast or error
        // dialogs rather than a callback, so callers get no result.
        executeAsync(buildAccountRequest(true), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                if (response.isSuccess()) {
                    showToast();
                } else {
                    new ChildFragmentLauncher().showServerError((RemoteMainActivity)context);
                }
            }

            @Override
            public void onComplete() {
                new ChildFragmentLauncher().showConnectionError((RemoteMainActivity)context);
            }
        });
    }

    /**
     * callback may be null, in which case a successful save calls showToast() instead. The same
     * RemoteMainActivity cast as updateAccount applies.
     */
    public void updateConfig(final SimpleCallback callback) {
        executeAsync(buildConfigRequest(true), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                // The callback or the toast runs only on success. Failures always show the
                // server-error dialog, even when a callback is given.
                if (response.isSuccess()) {
                    if (callback == null) {
                        showToast();
                    } else {
                        callback.onSuccess();
                    }
                } else {
                    new ChildFragmentLauncher().showServerError((RemoteMainActivity)context);
                }
            }

            @Override
            public void onComplete() {
                new ChildFragmentLauncher().showConnectionError((RemoteMainActivity)context);
            }
        });
    }

    /**
     * Repeats login's request but handles only a 200 and a 400, keeping plan, expiry and auth
     * token and skipping the software token and tracking id. The callback may be null, and other
     * statuses call nothing.
     */
    public void refreshLicense(final LicenseCallback callback) {
        executeAsync(buildPostRequest(), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                try {
                    int statusCode = response.getStatusCode();
                    if (statusCode == 200) {
                        JSONObject object = new JSONObject(response.getBody());

                        if (object.has("nps")) {
                            JSONObject nps = object.getJSONObject("nps");
                            settings.setAlertLaunch1(nps.getInt("n1"));
                            settings.setAlertLaunch2(nps.getInt("n2"));
                            settings.setAlertLaunch3(nps.getInt("n3"));
                        }

                        // Update plan info
                        if (object.getJSONObject("license").getString("type").contentEquals("premium")) {
                            settings.setPlanType("premium");
                        } else {
                            settings.setPlanType("trial");
                        }

                        // Fixed fallback date when the license has no end date
                        String premiumExpiry = "2016-11-20T00:00:00+00:00";
                        // Because the fallback is assigned first, the stored expiry is overwritten
                        // on every successful refresh, whether or not end_date is null.
                        if (!object.getJSONObject("license").isNull("end_date")) {
                            premiumExpiry = object.getJSONObject("license").getString("end_date");
                        }

                        settings.setPremiumExpiry(premiumExpiry);

                        // Save session
                        settings.setSessionToken(object.getString("auth_token"));
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else if (statusCode == 400) {
                        // Any 400 counts as unauthorized, with no per-code mapping as in login.
                        if (callback != null) {
                            callback.onUnauthorized();
                        }
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onNetworkError();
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

    /**
     * Sends the credentials JSON to /resend on apiUrl. Only the response's success flag is
     * checked, and the body is never read.
     */
    public void resendVerification(final ResultCallback callback) {
        executeAsync(buildResendRequest(), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {
                if (response.isSuccess()) {
                    callback.onSuccess();
                } else {
                    // With ResultCallback's defaults, this onUnauthorized call ends at
                    // onServerError.
                    callback.onUnauthorized();
                }
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }
        });
    }

    /**
     * Sends the login request and ignores the response and completion, so settings and any
     * callback are left untouched.
     */
    public void ping() {
        executeAsync(buildPostRequest(), new AsyncApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiClient.ApiResponse response) {

            }

            @Override
            public void onComplete() {

            }
        });
    }
}
