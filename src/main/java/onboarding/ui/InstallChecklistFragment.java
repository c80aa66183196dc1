/*
 * Final enrolment checklist. The parent can share an install link, set a daily alarm reminder, and
 * start checking that a child device is set up. Pressing start locks the action buttons and shows
 * progress. If the screen was opened as already verified, it first logs in through AccountService.
 * It then asks the activity's SyncManager to sync licences, with this fragment registered as the
 * progress view. The ProgressView show callback unlocks the buttons and either shows a warning
 * that there is no child profile yet or moves on to CongratulationFragment; hide only unlocks. The
 * host activity must be a RemoteMainActivity.
 */
package onboarding.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ShareCompat;

import app.account.Account;
import app.account.EnrollStep;
import app.actions.BaseLoginFragment;
import app.api.AccountService;
import app.api.SyncManager;
import app.dialog.ChildFragmentLauncher;
import app.styleable.AnalyticsTracker;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class InstallChecklistFragment extends BaseLoginFragment implements SyncManager.ProgressView {
    private ScrollView scrollView;
    private View alertView;
    private Button sendLinkButton;
    private Button reminderButton;
    private Button startIntroButton;
    private ProgressBar progressBar;
    /**
     * True when the screen is opened right after a sign-up that activated the account; it is
     * cleared after the first successful login, so later starts skip the login and only sync.
     */
    private boolean alreadyVerified = false;

    private View.OnClickListener reminderClickListener() {
        return this::createReminder;
    }

    /**
     * Asks a clock app to set an alarm at 19:30 that repeats on all seven days, labelled with the
     * reminder string; the clock app creates the alarm, not this code. If no activity handles
     * ACTION_SET_ALARM, startActivity throws ActivityNotFoundException and a long toast is shown
     * instead.
     */
    private void createReminder(View view) {
        final int hour = 19;
        final int minute = 30;
        final Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
        intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
        intent.putExtra(AlarmClock.EXTRA_MINUTES, minute);
        ArrayList<Integer> daysAlarm = new ArrayList<>();
        daysAlarm.add(Calendar.MONDAY);
        daysAlarm.add(Calendar.TUESDAY);
        daysAlarm.add(Calendar.WEDNESDAY);
        daysAlarm.add(Calendar.THURSDAY);
        daysAlarm.add(Calendar.FRIDAY);
        daysAlarm.add(Calendar.SATURDAY);
        daysAlarm.add(Calendar.SUNDAY);
        intent.putExtra(AlarmClock.EXTRA_DAYS, daysAlarm);
        intent.putExtra(AlarmClock.EXTRA_MESSAGE,
                getString(R.string.install_checklist_step_reminder_content));

        AnalyticsTracker.logMessage("[Action] Create Reminder");

        //Start the alarm
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.getContext(), R.string.no_reminder_app_alert, Toast.LENGTH_LONG).show();
        }
    }

    private View.OnClickListener sendLinkClickListener() {
        return this::sendInstallLink;
    }

    /**
     * Opens the system share chooser with the download link as plain text plus a subject; the user
     * picks the app that sends it.
     */
    private void sendInstallLink(View view) {
        AnalyticsTracker.logMessage("[Action] Send Install Link");
        ShareCompat.IntentBuilder.from(this.getActivity())
                .setText(this.getString(R.string.install_checklist_step_protect_dl_link))
                .setSubject(this.getString(R.string.install_checklist_step_protect_dl_link_subject))
                .setType("text/plain")
                .startChooser();
    }

    private View.OnClickListener startIntroClickListener() {
        return this::onStartIntroClicked;
    }

    /**
     * The buttons are locked before any request so that repeated taps cannot start a second login
     * or sync; resetButtons reverses all four changes.
     */
    private void onStartIntroClicked(View view) {
        this.sendLinkButton.setEnabled(false);
        this.reminderButton.setEnabled(false);
        this.startIntroButton.setVisibility(View.INVISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);

        if (this.alreadyVerified) {
            this.startEnrollment();
        } else {
            this.requestVerification();
        }
    }

    /**
     * verified is written straight into the new instance, and setRetainInstance keeps it, along
     * with the settings, when the activity is recreated.
     */
    public static InstallChecklistFragment newInstance(Account account, boolean verified) {
        InstallChecklistFragment fragment = new InstallChecklistFragment();
        fragment.setSettings(account);
        fragment.setRetainInstance(true);
        fragment.alreadyVerified = verified;
        return fragment;
    }

    private void resetButtons() {
        this.sendLinkButton.setEnabled(true);
        this.reminderButton.setEnabled(true);
        this.startIntroButton.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * After a successful login, the verified flag is cleared and the licence sync starts just as
     * it does for an unverified screen. Trial, unknown-login, premium and password outcomes only
     * unlock the buttons without a message; connection, server and JSON errors also show a dialog.
     */
    private void startEnrollment() {
        AccountService service = new AccountService(this.getActivity(), this.settings);
        service.login(new AccountService.LicenseErrorCallback() {
            @Override
            public void onSuccess() {
                alreadyVerified = false;
                AnalyticsTracker.trackStart(getContext());
                requestVerification();
            }

            @Override
            public void onConnectionError() {
                resetButtons();
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showConnectionError(getActivity());
            }

            @Override
            public void onServerError() {
                resetButtons();
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showServerError(getActivity());
            }

            @Override
            public void onTrialNotActivated() {
                resetButtons();
            }

            @Override
            public void onUnknownLogin() {
                resetButtons();
            }

            @Override
            public void onPremiumActivated() {
                resetButtons();
            }

            @Override
            public void onPremiumNotActivated() {
                resetButtons();
            }

            @Override
            public void onJsonError() {
                resetButtons();
                ChildFragmentLauncher launcher = new ChildFragmentLauncher();
                launcher.showJsonError(getActivity());
            }

            @Override
            public void onPasswordIncorrect() {
                resetButtons();
            }

            // Retries once with the token cleared. A second expiry finds it null and takes the
            // server-error path, which also resets the buttons, so the retry cannot loop.
            @Override
            public void onSessionExpired() {
                if (settings.getSoftwareToken() != null) {
                    settings.setSoftwareToken(null);
                    startEnrollment();
                } else {
                    onServerError();
                }
            }
        });
    }

    /**
     * The cast requires the host to be RemoteMainActivity, and setProgress runs before
     * syncLicences so that this fragment is already the progress view when the sync starts.
     */
    private void requestVerification() {
        RemoteMainActivity activity = (RemoteMainActivity) this.getActivity();
        SyncManager manager = activity.getSyncManager();
        manager.setProgress(this);
        manager.syncLicences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clean any child views
        if (container != null) {
            container.removeAllViews();
        }

        // Inflate the layout
        final View view = inflater.inflate(R.layout.fragment_install_checklist, container, false);

        // Hide the ActionBar
        ActionBar actionBar = this.getActionBarCompat();

        if (actionBar != null) {
            actionBar.hide();
        }

        AnalyticsTracker.logMessage("[Page] Enroll Checklist");

        // Bind layout
        this.scrollView = view.findViewById(R.id.install_checklist_scrollview);
        this.alertView = view.findViewById(R.id.install_checklist_alert_textView);

        this.sendLinkButton = view.findViewById(R.id.install_checklist_send_link_button);
        this.sendLinkButton.setOnClickListener(this.sendLinkClickListener());
        this.reminderButton = view.findViewById(R.id.install_checklist_reminder_button);
        this.reminderButton.setOnClickListener(this.reminderClickListener());
        this.startIntroButton = view.findViewById(R.id.install_checklist_start_intro_button);
        this.startIntroButton.setOnClickListener(this.startIntroClickListener());

        this.progressBar = view.findViewById(R.id.install_checklist_progressBar);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Settings are loaded from preferences when none were passed in; the Checklist enroll step
        // is then recorded on every resume.
        if (this.settings == null) {
            this.settings = new Account();
            this.settings.loadPreferences(getContext());
        }

        this.settings.setEnrollStep(EnrollStep.Checklist);
    }

    @Override
    public void hide() {
        this.resetButtons();
    }

    /**
     * An empty child-profile list shows the warning and scrolls to the top so the warning is
     * visible; a non-empty list moves on to CongratulationFragment.
     */
    @Override
    public void show() {
        this.resetButtons();

        if (this.settings.getChildProfiles().isEmpty()) {
            // Display the warning message
            this.alertView.setVisibility(View.VISIBLE);
            this.scrollView.scrollTo(0, 0);
        } else {
            // Go to the congratulation screen
            this.navigateForward(CongratulationFragment.newInstance(this.settings));
        }
    }
}
