/*
 * Reads and deletes licenses through the /licenses endpoints. loadLicenses fetches the license
 * list, stores the parsed device map in the Account settings, then calls loadLicenseInfo for the
 * counts. Only that second step's onSuccess reaches the caller. deleteLicense is a single DELETE
 * keyed by the session's getKey().
 */
package app.api;

import static app.remote.ApiClient.serverUrl;

import android.content.Context;

import app.account.Account;
import app.device.Session;
import app.parse.DeviceMapParser;
import app.remote.ApiClient.ApiResponse;
import app.remote.ApiClient.HttpMethod;
import app.remote.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LicenseApi extends BaseProfileApi {

    /**
     * onDetailError is raised when the list endpoint answers with an object that holds a "detail"
     * key instead of an array.
     */
    public interface LicensesCallback extends ClientListener {
        void onSuccess();
        void onDetailError();
    }

    /**
     * The defaults map onComplete to onConnectionError, and both onUnauthorized and onNetworkError
     * to onServerError.
     */
    public interface LicenseCallback extends ClientListener {
        void onSuccess();
        void onConnectionError();
        void onServerError();
        @Override default void onComplete() { onConnectionError(); }
        @Override default void onUnauthorized() { onServerError(); }
        @Override default void onNetworkError() { onServerError(); }
    }

    public LicenseApi(Context context, Account account) {
        super(context, account);
    }

    /**
     * Second step of loadLicenses. It receives the caller's listener, so that listener's onSuccess
     * means both calls succeeded. "used" and "total" must both be integers, or onNetworkError
     * fires. If only "total" is bad, the first setter has already run.
     */
    private void loadLicenseInfo(final LicensesCallback licensesListener) {
        ApiRequest request = buildLicenseInfoRequest();
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                licensesListener.onComplete();
            }

            @Override
            public void onResponse(ApiResponse response) {
                try {
                    JSONObject json = new JSONObject(response.getBody());
                    settings.setLaunchTarget(json.getInt("used"));
                    settings.setAppState(json.getInt("total"));
                    licensesListener.onSuccess();
                } catch (JSONException e) {
                    licensesListener.onNetworkError();
                }
            }
        });
    }

    private ApiRequest buildLicenseInfoRequest() {
        return new ApiRequest(HttpMethod.GET, serverUrl + "/licenses/info", null);
    }

    private ApiRequest buildLicensesRequest() {
        return new ApiRequest(HttpMethod.GET, serverUrl + "/licenses", null);
    }

    /**
     * The session key is placed in the path as given, with no encoding.
     */
    private ApiRequest buildDeleteLicenseRequest(final Session device) {
        return new ApiRequest(HttpMethod.DELETE, serverUrl + "/licenses" + "/"
                + device.getKey(), null);
    }

    public void loadLicenses(final LicensesCallback licensesListener) {
        ApiRequest request = buildLicensesRequest();
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                licensesListener.onComplete();
            }

            @Override
            public void onResponse(ApiResponse response) {
                try {
                    // The body is peeked with JSONTokener to find its shape without checking the
                    // status. An object is treated as an error reply and an array as the license
                    // list.
                    final Object jsonObject = new JSONTokener(response.getBody())
                            .nextValue();
                    if (jsonObject instanceof JSONObject) {
                        JSONObject json = new JSONObject(response.getBody());
                        // An object with "detail" becomes onDetailError, and any other object
                        // becomes onNetworkError.
                        if (json.has("detail")) {
                            licensesListener.onDetailError();
                        } else {
                            licensesListener.onNetworkError();
                        }
                    } else if (jsonObject instanceof JSONArray) {
                        JSONArray licenseMap = new JSONArray(response.getBody());
                        DeviceMapParser sessionMapParser = new DeviceMapParser();
                        // The device map is stored in settings before the info call, so it stays
                        // stored even if loadLicenseInfo then fails.
                        settings.setDevices(sessionMapParser.parseDeviceMap(licenseMap));

                        loadLicenseInfo(licensesListener);
                    }
                } catch (JSONException e) {
                    licensesListener.onNetworkError();
                }
            }
        });
    }

    /**
     * Only the status is checked. A non-success status is passed as onUnauthorized, which the
     * LicenseCallback default turns into onServerError.
     */
    public void deleteLicense(final Session device, final LicenseCallback licenseListener) {
        ApiRequest request = buildDeleteLicenseRequest(device);
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                licenseListener.onComplete();
            }

            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    licenseListener.onSuccess();
                } else {
                    licenseListener.onUnauthorized();
                }
            }
        });
    }
}
