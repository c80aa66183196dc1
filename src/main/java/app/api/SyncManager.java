/*
 * Drives the sync from an activity and reports progress through one progress view and four
 * listener lists. syncLicences is the only public method that starts a sync; each private callback
 * factory builds the handler for one step, and most success handlers call the next sync method.
 * The progress view from setProgress is used by every step with no null check, so it must be set
 * before syncLicences. Listeners added through the add methods are told per child profile when
 * apps, requests, contacts or reports have loaded. refreshingLicences carries state across one
 * licence retry.
 */
package app.api;

import android.annotation.TargetApi;
import android.os.Build;

import app.account.Account;
import app.apps.ChildRules;
import app.dialog.ChildFragmentLauncher;
import app.styleable.AnalyticsTracker;
import app.styleable.BaseHomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the full sync as one chain, each step started from the previous step's onSuccess. The order
 * is licences, account settings, config settings, profiles, devices, applications, requests,
 * contacts, stats, then reports. Every step first checks isActive, so a destroyed or finishing
 * activity stops the chain with no callback. Every failure hides the progress view and calls
 * ChildFragmentLauncher, then logs the step name. onComplete is logged as a connection error and
 * opens showConnectionError. onNetworkError is logged as a JSON error and opens showJsonError.
 * onUnauthorized is logged as a server error and opens showServerError.
 */
public class SyncManager {
    /**
     * Source of the child profiles; each step calls getChildProfiles() again when it runs, so it
     * works on the list as it stands then, not on a snapshot taken when the chain began.
     */
    private final Account account;
    /**
     * Context for every API object and host for the error dialogs; isActive inspects it before
     * each step.
     */
    private final BaseHomeActivity activity;
    /**
     * Plain ArrayLists, so the same listener can be added twice and is then notified twice per
     * child.
     */
    private final List<AppListener> appListeners = new ArrayList<>();
    private final List<ContactListener> contactListeners = new ArrayList<>();
    private final List<ReportListener> reportListeners = new ArrayList<>();
    private final List<RequestListener> requestListeners = new ArrayList<>();
    /**
     * Set through setProgress. Failure handlers and two success paths call it directly, so it must
     * be non-null before syncLicences runs.
     */
    private ProgressView progress;
    /**
     * True from the first onDetailError, which triggers one token refresh, until the next licence
     * onSuccess. While it is true, another onDetailError is handled as a network error, so each
     * licence failure gets at most one refresh.
     */
    private boolean refreshingLicences = false;
    /**
     * Optional; licencesCallback checks it for null before calling it.
     */
    private LicenceListener listener;

    public SyncManager(BaseHomeActivity activity, Account account) {
        this.activity = activity;
        this.account = account;
    }

    /**
     * Shown when devices finish loading and when profile loading reports onEmpty; hidden by every
     * failure handler. No success handler here hides it.
     */
    public interface ProgressView {
        void hide();

        void show();
    }

    /**
     * Called after each successful licence load, including the one that follows a token refresh.
     */
    public interface LicenceListener {
        void onLicencesRefreshed();
    }

    /**
     * Clears appsLoading on each child and notifies app listeners, then moves on to requests.
     */
    private ApplicationService.ApplicationCallback applicationsCallback() {
        return new ApplicationService.ApplicationCallback() {
            @Override
            public void onSuccess() {
                for (ChildRules childRules : account.getChildProfiles()) {
                    childRules.setAppsLoading(false);
                    // Copies the listeners before calling them, so a listener that adds or removes
                    // app listeners inside onApp does not alter the list being walked; changing an
                    // ArrayList while iterating it would throw ConcurrentModificationException.
                    // The copy is rebuilt for each child.
                    List<AppListener> listeners = new ArrayList<>();
                    for (AppListener listener : appListeners) {
                        listeners.add(listener);
                    }
                    for (AppListener listener : listeners) {
                        listener.onApp(childRules);
                    }
                }
                // Reads the profile list again, so requests cover the same children whose
                // appsLoading was just cleared.
                syncRequests(account.getChildProfiles());
            }

            @Override
            public void onComplete() {
                progress.hide();
                new ChildFragmentLauncher().showConnectionError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Connection error (onApplicationsDownloaded)");
            }

            @Override
            public void onUnauthorized() {
                progress.hide();
                new ChildFragmentLauncher().showServerError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Server error (onApplicationsDownloaded)");
            }

            @Override
            public void onNetworkError() {
                progress.hide();
                new ChildFragmentLauncher().showJsonError(activity);
                AnalyticsTracker.logMessage("[Pop-up] JSON error (onApplicationsDownloaded)");
            }
        };
    }

    private ProfileApi.ProfilesCallback childrenCallback() {
        return new ProfileApi.ProfilesCallback() {
            @Override
            public void onSuccess() {
                syncDevices(account.getChildProfiles());
            }

            @Override
            public void onComplete() {
                progress.hide();
                new ChildFragmentLauncher().showConnectionError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Connection error (onChildsCompleted)");
            }

            // onEmpty does not call syncDevices, so the chain ends here with the progress view
            // shown and no dialog.
            @Override
            public void onEmpty() {
                if (isActive()) {
                    progress.show();
                }
            }

            @Override
            public void onUnauthorized() {
                progress.hide();
                new ChildFragmentLauncher().showServerError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Server error (onChildsCompleted)");
            }

            @Override
            public void onNetworkError() {
                progress.hide();
                new ChildFragmentLauncher().showJsonError(activity);
                AnalyticsTracker.logMessage("[Pop-up] JSON error (onChildsCompleted)");
            }
        };
    }

    /**
     * Clears contactsLoading on each child and notifies contact listeners, then moves on to stats.
     */
    private PhoneNumberApi.PhoneNumbersCallback contactsCallback() {
        return new PhoneNumberApi.PhoneNumbersCallback() {
            @Override
            public void onSuccess() {
                // Flags are cleared before the listeners run, so a listener that reads
                // contactsLoading sees false.
                for (ChildRules childRules : account.getChildProfiles()) {
                    childRules.setContactsLoading(false);
                    for (ContactListener listener : contactListeners) {
                        listener.onContact(childRules);
                    }
                }
                syncStatsForProfiles(account.getChildProfiles());
            }

            @Override
            public void onComplete() {
                progress.hide();
                new ChildFragmentLauncher().showConnectionError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Connection error (onContactsDownloaded)");
            }

            @Override
            public void onUnauthorized() {
                progress.hide();
                new ChildFragmentLauncher().showServerError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Server error (onContactsDownloaded)");
            }

            @Override
            public void onNetworkError() {
                progress.hide();
                new ChildFragmentLauncher().showJsonError(activity);
                AnalyticsTracker.logMessage("[Pop-up] JSON error (onContactsDownloaded)");
            }
        };
    }

    private DeviceApi.DevicesCallback devicesCallback() {
        return new DeviceApi.DevicesCallback() {
            @Override
            public void onSuccess() {
                // Checks isActive itself because it touches the progress view before the next
                // step; the view then stays up through the remaining steps unless a failure hides
                // it.
                if (isActive()) {
                    progress.show();
                    syncApplications(account.getChildProfiles());
                }
            }

            @Override
            public void onComplete() {
                progress.hide();
                new ChildFragmentLauncher().showConnectionError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Connection error (onDevicesCompleted)");
            }

            @Override
            public void onUnauthorized() {
                progress.hide();
                new ChildFragmentLauncher().showServerError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Server error (onDevicesCompleted)");
            }

            @Override
            public void onNetworkError() {
                progress.hide();
                new ChildFragmentLauncher().showJsonError(activity);
                AnalyticsTracker.logMessage("[Pop-up] JSON error (onDevicesCompleted)");
            }
        };
    }

    private LicenseApi.LicensesCallback licencesCallback() {
        return new LicenseApi.LicensesCallback() {
            @Override
            public void onSuccess() {
                // Cleared before the listener and the next step run, so a detail error in any
                // later licence load gets its own refresh attempt.
                refreshingLicences = false;
                if (listener != null) {
                    listener.onLicencesRefreshed();
                }
                syncAccountPreferences();
            }

            @Override
            public void onComplete() {
                progress.hide();
                new ChildFragmentLauncher().showConnectionError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Connection error (onLicencesCompleted)");
            }

            @Override
            public void onUnauthorized() {
                progress.hide();
                new ChildFragmentLauncher().showServerError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Server error (onLicencesCompleted)");
            }

            @Override
            public void onNetworkError() {
                progress.hide();
                new ChildFragmentLauncher().showJsonError(activity);
                AnalyticsTracker.logMessage("[Pop-up] JSON error (onLicencesCompleted)");
            }

            // Example: the first detail error sets the flag and calls refreshApiToken; its success
            // calls syncLicences again. If that load reports a detail error too, the flag is still
            // true and onNetworkError shows the JSON error dialog. If it succeeds, the flag resets
            // and the chain continues.
            @Override
            public void onDetailError() {
                if (refreshingLicences) {
                    onNetworkError();
                } else {
                    refreshingLicences = true;
                    refreshApiToken();
                }
            }
        };
    }

    private ReportSync.ReportCallback reportsCallback() {
        return new ReportSync.ReportCallback() {
            @Override
            public void onSuccess() {
                // Last step: reached only after every profile's reports succeeded, it notifies
                // report listeners per child and starts nothing more.
                for (ChildRules childRules : account.getChildProfiles()) {
                    for (ReportListener reportListener : reportListeners) {
                        reportListener.onReport(childRules);
                    }
                }
            }

            @Override
            public void onComplete() {
                progress.hide();
                new ChildFragmentLauncher().showConnectionError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Connection error (onReportingDownloaded)");
            }

            @Override
            public void onUnauthorized() {
                progress.hide();
                new ChildFragmentLauncher().showServerError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Server error (onReportingDownloaded)");
            }

            @Override
            public void onNetworkError() {
                progress.hide();
                new ChildFragmentLauncher().showJsonError(activity);
                AnalyticsTracker.logMessage("[Pop-up] JSON error (onReportingDownloaded)");
            }
        };
    }

    /**
     * Clears requestsLoading on each child and notifies request listeners, then moves on to contacts.
     */
    private ApplicationRequestApi.RequestsCallback requestsCallback() {
        return new ApplicationRequestApi.RequestsCallback() {
            @Override
            public void onSuccess() {
                // Same order as the other list steps: clear the child's loading flag, notify that
                // child's listeners, then move to the next child.
                for (ChildRules childRules : account.getChildProfiles()) {
                    childRules.setRequestsLoading(false);
                    for (RequestListener listener : requestListeners) {
                        listener.onRequest(childRules);
                    }
                }
                syncContacts(account.getChildProfiles());
            }

            @Override
            public void onComplete() {
                progress.hide();
                new ChildFragmentLauncher().showConnectionError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Connection error (onRequestsDownloaded)");
            }

            @Override
            public void onUnauthorized() {
                progress.hide();
                new ChildFragmentLauncher().showServerError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Server error (onRequestsDownloaded)");
            }

            @Override
            public void onNetworkError() {
                progress.hide();
                new ChildFragmentLauncher().showJsonError(activity);
                AnalyticsTracker.logMessage("[Pop-up] JSON error (onRequestsDownloaded)");
            }
        };
    }

    /**
     * Its errors log with the same onReportingDownloaded labels as reportsCallback, so the log
     * text alone does not tell a stats failure from a report failure.
     */
    private ReportSync.ReportCallback statsCallback() {
        return new ReportSync.ReportCallback() {
            @Override
            public void onSuccess() {
                // Reports run only after stats succeed for every profile.
                syncReports(account.getChildProfiles());
            }

            @Override
            public void onComplete() {
                progress.hide();
                new ChildFragmentLauncher().showConnectionError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Connection error (onReportingDownloaded)");
            }

            @Override
            public void onUnauthorized() {
                progress.hide();
                new ChildFragmentLauncher().showServerError(activity);
                AnalyticsTracker.logMessage("[Pop-up] Server error (onReportingDownloaded)");
            }

            @Override
            public void onNetworkError() {
                progress.hide();
                new ChildFragmentLauncher().showJsonError(activity);
                AnalyticsTracker.logMessage("[Pop-up] JSON error (onReportingDownloaded)");
            }
        };
    }

    /**
     * On success the whole chain restarts from syncLicences while refreshingLicences is still
     * true. If the activity is no longer active, no request is made and the chain stops without a
     * callback.
     */
    private void refreshApiToken() {
        if (isActive()) {
            new AccountService(activity, account).refreshLicense(new AccountService.LicenseCallback() {
                @Override
                public void onSuccess() {
                    syncLicences();
                }

                @Override
                public void onComplete() {
                    progress.hide();
                    new ChildFragmentLauncher().showConnectionError(activity);
                    AnalyticsTracker.logMessage("[Pop-up] Connection error (refreshApiToken)");
                }

                @Override
                public void onUnauthorized() {
                    progress.hide();
                    new ChildFragmentLauncher().showServerError(activity);
                    AnalyticsTracker.logMessage("[Pop-up] Server error (refreshApiToken)");
                }

                @Override
                public void onNetworkError() {
                    progress.hide();
                    new ChildFragmentLauncher().showJsonError(activity);
                    AnalyticsTracker.logMessage("[Pop-up] JSON error (refreshApiToken)");
                }
            });
        }
    }

    private void syncAccountPreferences() {
        if (isActive()) {
            // Each AccountService here is a fresh instance that nothing keeps; its callback is the
            // only link to the next step.
            new AccountService(activity, account).loadAccountSettings(new AccountService.SettingsCallback() {
                @Override
                public void onSuccess() {
                    syncRemotePreferences();
                }

                @Override
                public void onComplete() {
                    progress.hide();
                    new ChildFragmentLauncher().showConnectionError(activity);
                    AnalyticsTracker.logMessage("[Pop-up] Connection error (syncAccountPreferences)");
                }

                @Override
                public void onUnauthorized() {
                    progress.hide();
                    new ChildFragmentLauncher().showServerError(activity);
                    AnalyticsTracker.logMessage("[Pop-up] Server error (syncAccountPreferences)");
                }

                @Override
                public void onNetworkError() {
                    progress.hide();
                    new ChildFragmentLauncher().showJsonError(activity);
                    AnalyticsTracker.logMessage("[Pop-up] JSON error (syncAccountPreferences)");
                }
            });
        }
    }

    private void syncApplications(List<ChildRules> profiles) {
        if (isActive()) {
            // Starts at index 0 so every profile is processed.
            new ApplicationService(activity, account).fetchApplicationsSequentially(0, profiles, applicationsCallback());
        }
    }

    private void syncRequests(List<ChildRules> profiles) {
        if (isActive()) {
            // Requests start only after applicationsCallback succeeds, with the same 0 first
            // argument as the other list steps.
            new ApplicationRequestApi(activity, account).processRequests(0, profiles, requestsCallback());
        }
    }

    private void syncChildren() {
        if (isActive()) {
            // The one step that takes no profile list; every later step reads getChildProfiles()
            // only after this call succeeds.
            new ProfileApi(activity, account).fetchProfiles(childrenCallback());
        }
    }

    private void syncContacts(List<ChildRules> profiles) {
        if (isActive()) {
            new PhoneNumberApi(activity, account).processProfiles(0, profiles, contactsCallback());
        }
    }

    private void syncDevices(List<ChildRules> profiles) {
        if (isActive()) {
            new DeviceApi(activity, account).loadDevicesForProfiles(0, profiles, devicesCallback());
        }
    }

    private void syncRemotePreferences() {
        if (isActive()) {
            new AccountService(activity, account).loadConfigSettings(new AccountService.SettingsCallback() {
                @Override
                public void onSuccess() {
                    syncChildren();
                }

                @Override
                public void onComplete() {
                    progress.hide();
                    new ChildFragmentLauncher().showConnectionError(activity);
                    AnalyticsTracker.logMessage("[Pop-up] Connection error (syncRemotePreferences)");
                }

                @Override
                public void onUnauthorized() {
                    progress.hide();
                    new ChildFragmentLauncher().showServerError(activity);
                    AnalyticsTracker.logMessage("[Pop-up] Server error (syncRemotePreferences)");
                }

                @Override
                public void onNetworkError() {
                    progress.hide();
                    new ChildFragmentLauncher().showJsonError(activity);
                    AnalyticsTracker.logMessage("[Pop-up] JSON error (syncRemotePreferences)");
                }
            });
        }
    }

    private void syncReports(List<ChildRules> profiles) {
        if (isActive()) {
            // syncProfilesFrom always passes fromNow true, so each profile downloads even if a
            // report sync for it is already running, and nothing waits in pending. With no
            // profiles, reportsCallback succeeds at once.
            new ReportSync(activity, account).syncProfilesFrom(0, profiles, reportsCallback());
        }
    }

    private void syncStatsForProfiles(List<ChildRules> profiles) {
        if (isActive()) {
            // syncAllStats removes entries as they succeed; the copy keeps the account's list
            // intact.
            List<ChildRules> copy = new ArrayList<>(profiles);
            // Stats are fetched one profile at a time; the first failure goes to statsCallback and
            // the remaining profiles are skipped, so reports never start after a stats error.
            new ReportSync(activity, account).syncAllStats(copy, statsCallback());
        }
    }

    /**
     * Activity.isDestroyed exists only from API 17, which is what JELLY_BEAN_MR1 denotes, hence
     * the annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isActive() {
        // A null activity counts as inactive, so every step becomes a no-op instead of failing.
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * Called once per child after the applications step succeeds, with appsLoading already cleared
     * for that child.
     */
    public interface AppListener {
        void onApp(ChildRules childRules);
    }

    public interface ContactListener {
        void onContact(ChildRules childRules);
    }

    /**
     * Called per child only once the whole chain has succeeded.
     */
    public interface ReportListener {
        void onReport(ChildRules childRules);
    }

    public interface RequestListener {
        void onRequest(ChildRules childRules);
    }

    /**
     * ArrayList.remove(Object) drops only the first matching entry, so a listener added twice
     * needs two removals. Removing an absent listener does nothing.
     */
    public void removeAppListener(AppListener listener) {
        appListeners.remove(listener);
    }

    public void removeRequestListener(RequestListener listener) {
        requestListeners.remove(listener);
    }

    public void removeContactListener(ContactListener listener) {
        contactListeners.remove(listener);
    }

    public void removeReportListener(ReportListener listener) {
        reportListeners.remove(listener);
    }

    /**
     * Both setters return this so they can be chained after construction.
     */
    public SyncManager setProgress(ProgressView progress) {
        this.progress = progress;
        return this;
    }

    public SyncManager setListener(LicenceListener licenceListener) {
        this.listener = licenceListener;
        return this;
    }

    /**
     * Starts the whole chain. Nothing stops a second call while a run is in progress; that starts
     * another chain sharing the same listeners, progress view and refreshingLicences flag.
     */
    public void syncLicences() {
        if (isActive()) {
            new LicenseApi(activity, account).loadLicenses(licencesCallback());
        }
    }

    /**
     * A listener added during a run is notified from the next child or step that iterates the
     * list; the app step works on a copy taken per child.
     */
    public void addAppListener(AppListener listener) {
        appListeners.add(listener);
    }

    public void addRequestListener(RequestListener listener) {
        requestListeners.add(listener);
    }

    public void addContactListener(ContactListener listener) {
        contactListeners.add(listener);
    }

    public void addReportListener(ReportListener listener) {
        reportListeners.add(listener);
    }
}
