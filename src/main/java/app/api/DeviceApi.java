/*
 * Loads a profile's devices and renames a device through the /profiles/{id}/devices endpoints.
 * loadDevicesForProfiles chains the per-profile loads one after another, and DeviceParser writes
 * each result into the Account and the profile. renameDevice sends a PUT and reports failures
 * through connection and server error dialogs instead of a callback. For those dialogs the context
 * must be a RemoteMainActivity.
 */
package app.api;

import static app.remote.ApiClient.serverUrl;

import android.content.Context;

import app.account.Account;
import app.apps.ChildRules;
import app.device.Device;
import app.dialog.ChildFragmentLauncher;
import app.parse.DeviceParser;
import app.remote.ApiClient.ApiResponse;
import app.remote.ApiClient.HttpMethod;
import app.remote.ApiRequest;

import com.garvivel.remote.parental.RemoteMainActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceApi extends BaseProfileApi {

    /**
     * A plain completion hook with no failure methods. ProfileApi.renameProfile takes this same
     * type.
     */
    public interface DeviceRenameCallback {
        void onComplete();
    }

    public interface DevicesCallback extends ClientListener {
        void onSuccess();
    }

    public DeviceApi(Context context, Account account) {
        super(context, account);
    }

    /**
     * The device's getId() is the last path segment. renameDevice changes only the local label,
     * so it leaves this URL unchanged.
     */
    private String buildDeviceUrl(final Device device) {
        ChildRules childProfile = device.getProfile();
        return serverUrl + "/profiles" + "/" + childProfile.getId() +
                "/devices" + "/" + device.getId();
    }

    /**
     * A JSON failure is only printed, and the request is still built with whatever body resulted.
     */
    private ApiRequest buildRenameDeviceRequest(final Device device, final String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ApiRequest(HttpMethod.PUT, buildDeviceUrl(device), json.toString());
    }

    private String buildDevicesUrl(final ChildRules childProfile) {
        return serverUrl + "/profiles" + "/" + childProfile.getId() + "/devices";
    }

    private ApiRequest buildDevicesGet(final ChildRules childProfile) {
        return new ApiRequest(HttpMethod.GET, buildDevicesUrl(childProfile), null);
    }

    /**
     * The body is parsed as a JSON array without checking the status, so an error body that is not
     * an array ends in onNetworkError. When settings or the profile is null, parsing is skipped
     * but onSuccess still fires.
     */
    private void loadDevices(final ChildRules childProfile, final DevicesCallback deviceCallback) {
        ApiRequest request = buildDevicesGet(childProfile);
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                deviceCallback.onComplete();
            }

            @Override
            public void onResponse(ApiResponse response) {
                try {
                    JSONArray json = new JSONArray(response.getBody());
                    if (settings != null && childProfile != null) {
                        DeviceParser deviceParser = new DeviceParser();
                        deviceParser.parseDevices(json, settings, childProfile);
                    }
                    deviceCallback.onSuccess();
                } catch (JSONException e) {
                    deviceCallback.onNetworkError();
                }
            }
        });
    }

    /**
     * The list must be non-empty and index valid, because children.get(index) runs before any
     * check. Profiles load strictly in sequence. A failure on one forwards the error, and the
     * remaining profiles are not loaded.
     */
    public void loadDevicesForProfiles(final int index, final List<ChildRules> children,
                                       final DevicesCallback callback) {
        ChildRules childProfile = children.get(index);
        loadDevices(childProfile, new DevicesCallback() {
            @Override
            public void onSuccess() {
                if (index != children.size() - 1) {
                    loadDevicesForProfiles(index + 1, children, callback);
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

    /**
     * The sent name is stored locally as the label only after success. The listener may be null.
     */
    public void renameDevice(final Device device, final String name, final DeviceRenameCallback listener) {
        ApiRequest request = buildRenameDeviceRequest(device, name);
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                // Failures open dialogs instead of reaching the listener, so the listener fires
                // only on success. The cast requires context to be a RemoteMainActivity.
                new ChildFragmentLauncher().showConnectionError((RemoteMainActivity) context);
            }

            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    // Success
                    device.setLabel(name);
                    showToast();
                    if (listener != null) {
                        listener.onComplete();
                    }
                } else {
                    new ChildFragmentLauncher().showServerError((RemoteMainActivity) context);
                }
            }
        });
    }
}
