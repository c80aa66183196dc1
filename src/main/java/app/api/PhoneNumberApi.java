/*
 * Loads, blocks and saves a profile's phone numbers through the /profiles/{id}/phone_numbers
 * endpoints. processProfiles walks the profile list in order and loads each profile's numbers with
 * ContactLoader before moving on. blockPhoneNumber flags one number. syncPhoneNumbers sends the
 * profile's newly blocked and newly unblocked lists as bulk PUTs and resets each list only after
 * its request succeeds. The save paths report failures as dialogs, so the context must be a
 * RemoteMainActivity.
 */
package app.api;

import static app.remote.ApiClient.serverUrl;

import android.content.Context;

import app.account.Account;
import app.apps.ChildRules;
import app.device.ChildProfile;
import app.dialog.ChildFragmentLauncher;
import app.parse.ContactLoader;
import app.remote.ApiClient.ApiResponse;
import app.remote.ApiClient.HttpMethod;
import app.remote.ApiRequest;

import com.garvivel.remote.parental.RemoteMainActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberApi extends BaseProfileApi {

    /**
     * The default maps onUnauthorized to onNetworkError, so callers see refused requests and other
     * network errors through the same method.
     */
    public interface PhoneNumbersCallback extends ClientListener {
        void onSuccess();
        @Override default void onUnauthorized() { onNetworkError(); }
    }

    public PhoneNumberApi(Context context, Account account) {
        super(context, account);
    }

    /**
     * One PUT updates every given number. The ids come from each entry's getId(), while the
     * properties and the URL come from the first entry only. The list must be non-empty because of
     * get(0). A JSON failure is ignored and the partial body is sent.
     */
    private ApiRequest buildPhoneNumbersUpdate(List<ChildProfile> phoneNumbers) {
        JSONArray phoneIds = new JSONArray();
        for (ChildProfile phoneNumber : phoneNumbers) {
            phoneIds.put(phoneNumber.getId());
        }
        JSONObject json = new JSONObject();
        try {
            json.put("ids", phoneIds);
            json.put("properties", phoneNumbers.get(0).toJson());
        } catch (JSONException ignored) {
        }
        String url = buildPhoneNumbersUrl(phoneNumbers.get(0).getProfile());
        return new ApiRequest(HttpMethod.PUT, url, json.toString());
    }

    /**
     * The number string is concatenated into the path unchanged, so characters such as '+' reach
     * the URL as they are.
     */
    private String buildPhoneNumberUrl(ChildRules childProfile, String number) {
        return serverUrl + "/profiles" + "/" + childProfile.getId() +
                "/phone_numbers" + "/" + number;
    }

    /**
     * The body is only {"blocked": true}. Unblocked numbers are sent through the bulk update in
     * syncPhoneNumbers instead.
     */
    private ApiRequest buildBlockPhoneNumber(ChildRules childProfile,
                                             String number) {
        JSONObject json = new JSONObject();
        try {
            json.put("blocked", true);
        } catch (JSONException ignored) {
        }
        String url = buildPhoneNumberUrl(childProfile, number);
        return new ApiRequest(HttpMethod.PUT, url, json.toString());
    }

    private String buildPhoneNumbersUrl(final ChildRules childProfile) {
        return serverUrl + "/profiles" + "/" + childProfile.getId() + "/phone_numbers";
    }

    private ApiRequest buildPhoneNumbersGet(final ChildRules childProfile) {
        return new ApiRequest(HttpMethod.GET, buildPhoneNumbersUrl(childProfile), null);
    }

    /**
     * A profile with no devices is skipped without a request. Otherwise the body goes to
     * ContactLoader without checking response success, and onSuccess fires from the loader's
     * listener.
     */
    private void processPhoneNumbers(final ChildRules childProfile, final PhoneNumbersCallback phoneNumbersListener) {
        if (childProfile.getDeviceList().size() != 0) {
            ApiRequest request = buildPhoneNumbersGet(childProfile);
            executeAsync(request, new ResponseCallback() {

                @Override
                public void onComplete() {
                    phoneNumbersListener.onComplete();
                }

                @Override
                public void onResponse(ApiResponse response) {
                    ContactLoader contactLoader = new ContactLoader();
                    contactLoader.setListener(profile -> phoneNumbersListener.onSuccess());
                    contactLoader.loadContacts(response.getBody(), childProfile, settings);
                }
            });
        } else {
            phoneNumbersListener.onSuccess();
        }
    }

    /**
     * An empty list succeeds at once. Otherwise profiles are handled from index in order, and only
     * the last one's success reaches the caller. For example, with two profiles where the first
     * has no devices, the first succeeds without a request and then the second's numbers are
     * fetched.
     */
    public void processProfiles(
            final int index,
            final List<ChildRules> childProfiles,
            final PhoneNumbersCallback phoneNumbersListener) {
        if (childProfiles.size() == 0) {
            phoneNumbersListener.onSuccess();
        } else {
            // onUnauthorized is not overridden here, so the interface default forwards it as
            // onNetworkError, which reaches the caller's onNetworkError.
            processPhoneNumbers(childProfiles.get(index), new PhoneNumbersCallback() {

                @Override
                public void onSuccess() {
                    if (index != childProfiles.size() - 1) {
                        processProfiles(index + 1, childProfiles, phoneNumbersListener);
                    } else {
                        // Done
                        phoneNumbersListener.onSuccess();
                    }
                }

                @Override
                public void onComplete() {
                    phoneNumbersListener.onComplete();
                }

                @Override
                public void onNetworkError() {
                    phoneNumbersListener.onNetworkError();
                }

            });
        }
    }

    /**
     * Sends the newly unblocked numbers and clears them only after the server accepts them.
     */
    private void saveNumberProperties(final ChildRules childProfile) {
        // getNewlyUnblocked must be non-empty, because buildPhoneNumbersUpdate reads its first
        // entry. syncPhoneNumbers calls this only when both lists had entries.
        ApiRequest request = buildPhoneNumbersUpdate(childProfile.getNewlyUnblocked());
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                new ChildFragmentLauncher().showConnectionError((RemoteMainActivity) context);
            }

            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    // Success
                    childProfile.resetNewlyUnblocked();
                    showToast();
                } else {
                    new ChildFragmentLauncher().showServerError((RemoteMainActivity) context);
                }
            }
        });
    }

    /**
     * The caller's onSuccess runs before the toast. A non-success status goes to onNetworkError
     * instead of a dialog, and onComplete is forwarded unchanged.
     */
    public void blockPhoneNumber(final ChildRules childProfile, String number,
                                 final PhoneNumbersCallback phoneNumbersCallback) {
        ApiRequest request = buildBlockPhoneNumber(childProfile, number);
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                phoneNumbersCallback.onComplete();
            }

            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    // Success
                    phoneNumbersCallback.onSuccess();
                    showToast();
                } else {
                    phoneNumbersCallback.onNetworkError();
                }
            }
        });
    }

    /**
     * Does nothing when neither list has entries. Newly blocked numbers are sent first. When both lists
     * have entries, the newly unblocked ones follow in a second request after the first succeeds. For
     * example, 2 newly blocked and 3 newly unblocked numbers give two PUTs.
     */
    public void syncPhoneNumbers(final ChildRules childProfile) {
        boolean hasChanges = childProfile.getNewlyBlocked().size() > 0
                || childProfile.getNewlyUnblocked().size() > 0;
        if (!hasChanges) {
            return;
        }
        // The two lists are never merged into one PUT, because the properties for every id come
        // from the first entry of the list that is sent. Mixing blocked and unblocked numbers
        // would give them all one entry's properties.
        List<ChildProfile> phoneNumbers = childProfile.getNewlyBlocked().size() > 0
                ? childProfile.getNewlyBlocked() : childProfile.getNewlyUnblocked();
        ApiRequest request = buildPhoneNumbersUpdate(phoneNumbers);
        executeAsync(request, new ResponseCallback() {

            @Override
            public void onComplete() {
                new ChildFragmentLauncher().showConnectionError((RemoteMainActivity) context);
            }

            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    // Success
                    if (childProfile.getNewlyBlocked().size() > 0
                            && childProfile.getNewlyUnblocked().size() > 0) {
                        childProfile.resetNewlyBlocked();
                        saveNumberProperties(childProfile);
                    } else if (childProfile.getNewlyUnblocked().size() == 0) {
                        childProfile.resetNewlyBlocked();
                        showToast();
                    } else {
                        // Only newly unblocked numbers were sent.
                        childProfile.resetNewlyUnblocked();
                        showToast();
                    }
                } else {
                    new ChildFragmentLauncher().showServerError((RemoteMainActivity) context);
                }
            }
        });
    }
}
