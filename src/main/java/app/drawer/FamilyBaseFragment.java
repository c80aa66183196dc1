/*
 * Runs the family screen's one-time startup prompts and sends the pager to pending children.
 * onViewCreated runs five one-shot steps in a fixed order, and each clears its flag in the
 * inherited settings account after acting. showStartupDialogs, called by a subclass, picks at most
 * one prompt. The premium and trial alerts lead either to a subscribe page or to a closing alert
 * that finishes the activity. The sponsorship overlay is attached over the activity's content view
 * and shared through overlayView with removeOverlay.
 */
package app.drawer;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.garvivel.remote.parental.R;

import app.actions.LoginEntry;
import app.actions.WebPageFragment;
import app.api.AccountService;
import app.apps.ChildProfile;
import app.apps.ChildRules;
import app.device.App;
import app.device.Platform;
import app.dialog.ChildMonitorFragment;
import app.dialog.ChildNavigator;
import app.dialog2.InstallLinkDialog;
import app.dialog2.LifeplanDialog;
import app.dialog2.PopupDialogFragment;
import app.feedback.NpsFragment;
import app.licence.UpsellFragment;
import app.styleable.AnalyticsTracker;
import dinnertime.DinnerTimeFragment;

/**
 * Drawer screen behind the family pager, where page 0 is the family overview and page 1 + N shows
 * child N of account.getProfileList(). It also picks at most one startup prompt.
 */
public class FamilyBaseFragment extends DrawerFragment {

    /**
     * The premium or trial alert currently showing, set only by showPremiumAlert and
     * showTrialAlert; onResume dismisses and clears it once settings reports a valid premium.
     */
    private PopupDialogFragment activeDialog;

    /**
     * Stays null until the sponsorship URL fetch succeeds; while it is null, the invite button
     * only swaps itself for the progress bar instead of sharing.
     */
    private String sponsorshipText;

    /**
     * Assigned by a subclass. Page indexes here are 1 plus the child's index in getProfileList(),
     * so a child missing from the list (indexOf gives -1) lands on page 0, the overview.
     */
    protected ViewPager viewPager;

    /**
     * Full-screen overlay attached to android.R.id.content, or null when none is showing;
     * removeOverlay checks for null, so a second call does nothing.
     */
    protected View overlayView;

    // Consumes clicks so they don't reach the views below the overlay.
    private static void onOverlayClick(View view) {}

    /**
     * Dismissing with state loss allowed lets the click work even after state is saved; the pager
     * then jumps to the first child without a picture.
     */
    private void onAddPictureClick(LifeplanDialog dialog, View view) {
        AnalyticsTracker.logMessage("[Action] Click Add Picture on lifeplan alert");
        dialog.dismissAllowingStateLoss();
        scrollToFirstIncomplete();
    }

    private void onNpsPromptConfirmed(PopupDialogFragment dialog) {
        dialog.dismiss();
        navigateForward(NpsFragment.newInstance(settings));
    }

    /**
     * Before the URL arrives, the button hides and the progress bar shows; onSuccess later
     * reverses that so the user can press again. Once the URL exists, the invite is recorded, the
     * overlay removed and a plain-text share chooser opened with the URL formatted into the
     * message.
     */
    private void onInviteFriendClick(View btn, View overlayProgress, View view) {
        AnalyticsTracker.logMessage("[Action] Click Invite friend on lifeplan alert");
        if (sponsorshipText == null) {
            btn.setVisibility(View.INVISIBLE);
            overlayProgress.setVisibility(View.VISIBLE);
        } else {
            settings.markInvited();
            removeOverlay();
            ShareCompat.IntentBuilder.from(getActivity()).setText(getString(R.string.sponsorship_shared_message, sponsorshipText)).setType("text/plain").startChooser();
        }
    }

    /**
     * Leaving without inviting resets the launch count since sponsorship instead of marking an
     * invite.
     */
    private void onNotNowClick(View view) {
        removeOverlay();
        settings.resetLaunchCountSinceSponsorship();
    }

    /**
     * Navigates only when the captured context and the activity still exist and the fragment is
     * visible; otherwise the confirm press does nothing.
     */
    private void showPremiumExpired(Context context) {
        if (context != null && getActivity() != null) {
            if (isVisible()) {
                navigateForward(WebPageFragment.createSubscribePage(settings, context, LoginEntry.PremiumExpired));
            }
        }
    }

    /**
     * Confirming the closing alert ends the whole activity; the null check covers a fragment that
     * is no longer attached.
     */
    private void finishForPremium() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void showTrialExpired(Context context) {
        if (context != null && getActivity() != null) {
            if (isVisible()) {
                navigateForward(WebPageFragment.createSubscribePage(settings, context, LoginEntry.TrialExpired));
            }
        }
    }

    private void finishForTrial() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Not cancelable, so the right button is the way out; the alert is marked viewed right after
     * show(), whichever button is later pressed.
     */
    private void showChildPictureDialog() {
        final LifeplanDialog lifeplanDialog = LifeplanDialog.newInstance(LifeplanDialog.Type.ChildPicture);
        lifeplanDialog.setRightButtonListener(view -> onAddPictureClick(lifeplanDialog, view));
        lifeplanDialog.setCancelable(false);
        lifeplanDialog.show(getFragmentManager(), null);
        settings.markLifeplanPictureAlertViewed();
    }

    /**
     * The kids-account flag is cleared after navigating, so a later view creation does not open
     * dinner time again.
     */
    private void openDinnerTimeIfRequested() {
        if (settings.isKidsAccount()) {
            navigateForward(DinnerTimeFragment.newInstance(settings));
            settings.setKidsAccount(false);
        }
    }

    /**
     * Scans in list order and stops at the first profile without a picture; if all have one, the
     * page stays put. Example: [A with picture, B without] gives page 1 + 1 = 2.
     */
    private void scrollToFirstIncomplete() {
        for (final ChildProfile profile : settings.getProfileList()) {
            if (!profile.hasPicture()) {
                // Page 0 is the family overview, children start at page 1
                viewPager.setCurrentItem(1 + settings.getProfileList().indexOf(profile));
                break;
            }
        }
    }

    private void showNpsPrompt() {
        final PopupDialogFragment dialog = PopupDialogFragment.newInstance(12, settings);
        dialog.setOnConfirmListener(() -> this.onNpsPromptConfirmed(dialog));
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), null);
        // The alert is dismissed in settings as soon as the prompt shows, not when it is
        // confirmed.
        settings.dismissAlert();
    }

    /**
     * Same one-shot pattern as openDinnerTimeIfRequested: the cloud-sync flag is cleared once the
     * dialog is shown.
     */
    private void showInstallLinkIfRequested() {
        if (settings.isCloudSync()) {
            showInstallLinkDialog();
            settings.setCloudSync(false);
        }
    }

    /**
     * Runs after selectPendingChild in onViewCreated, so when both ids are set this page wins; the
     * active id is cleared after the details open.
     */
    private void openPendingSelection() {
        final ChildRules childRules = settings.getActiveProfile();
        if (childRules != null) {
            viewPager.setCurrentItem(1 + settings.getProfileList().indexOf(childRules));
            new ChildMonitorFragment(getActivity(), childRules, settings).openDetails(getFragmentManager());
            settings.setActiveProfileId(null);
        }
    }

    /**
     * Only moves the pager; clearing the pending id keeps the selection from repeating on the next
     * view creation.
     */
    private void selectPendingChild() {
        final ChildRules found = settings.getPendingProfile();
        if (found != null) {
            viewPager.setCurrentItem(1 + settings.getProfileList().indexOf(found));
            settings.setPendingProfileId(null);
        }
    }

    /**
     * Needs an attached activity, since the overlay goes into its content view. An expired trial
     * picks overlay_sponsorship, otherwise the trial layout. The URL fetch runs while the overlay
     * is shown; on failure the invite button hides and only "not now" remains.
     */
    private void showSponsorshipOverlay() {
        AnalyticsTracker.logMessage("[Pop-up] Lifeplan Invite Friend");
        settings.markFirstSponsorship();
        final ViewGroup rootView = getActivity().getWindow().findViewById(android.R.id.content);
        if (settings.isTrialExpired()) {
            overlayView = LayoutInflater.from(getContext()).inflate(R.layout.overlay_sponsorship, null);
        } else {
            overlayView = LayoutInflater.from(getContext()).inflate(R.layout.overlay_sponsorship_trial, null);
        }
        // The empty listener makes the overlay consume touches meant for the views beneath.
        overlayView.setOnClickListener(FamilyBaseFragment::onOverlayClick);
        final ImageView header = overlayView.findViewById(R.id.sponsorship_button_imageView);
        // The tint is applied only when the inflated layout contains the header image.
        if (header != null) {
            header.setColorFilter(ContextCompat.getColor(getContext(), R.color.remote_primary), PorterDuff.Mode.SRC_ATOP);
        }

        final View overlayBtn = overlayView.findViewById(R.id.sponsorship_button);
        final View overlayProgress = overlayView.findViewById(R.id.sponsorship_progressBar);
        overlayBtn.setOnClickListener(view -> this.onInviteFriendClick(overlayBtn, overlayProgress, view));
        overlayView.findViewById(R.id.sponsorship_not_now).setOnClickListener(this::onNotNowClick);

        new AccountService(getContext(), settings).fetchSponsorshipUrl(new AccountService.UrlCallback() {
            @Override
            public void onFailure() {
                overlayBtn.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(String url) {
                sponsorshipText = url;
                overlayBtn.setVisibility(View.VISIBLE);
                overlayProgress.setVisibility(View.INVISIBLE);
            }
        });

        // MATCH_PARENT makes the overlay cover the whole content view before it fades in over 500
        // ms.
        rootView.addView(overlayView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(500);
        overlayView.startAnimation(alphaAnimation);
    }

    /**
     * Confirm goes to the subscribe page; the secondary button chains to the closing alert that
     * can finish the activity.
     */
    private void showPremiumAlert() {
        final Context context = getContext();
        activeDialog = PopupDialogFragment.newInstance(7, settings);
        // The context is captured now, so the later callback does not depend on getContext().
        // showPremiumExpired still checks it for null.
        activeDialog.setOnConfirmListener(() -> showPremiumExpired(context));
        activeDialog.setOnSecondaryListener(this::showPremiumClosingAlert);
        activeDialog.setCancelable(false);
        activeDialog.show(getFragmentManager(), null);
    }

    /**
     * Runs from a dialog callback, so the fragment manager is checked again here.
     */
    private void showPremiumClosingAlert() {
        if (getFragmentManager() != null) {
            PopupDialogFragment dialog = PopupDialogFragment.newInstance(8, settings);
            dialog.setOnConfirmListener(this::finishForPremium);
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Mirrors showPremiumAlert with the trial popups and the TrialExpired entry.
     */
    private void showTrialAlert() {
        final Context context = getContext();
        activeDialog = PopupDialogFragment.newInstance(5, settings);
        activeDialog.setOnConfirmListener(() -> showTrialExpired(context));
        activeDialog.setOnSecondaryListener(this::showTrialClosingAlert);
        activeDialog.setCancelable(false);
        activeDialog.show(getFragmentManager(), null);
    }

    private void showTrialClosingAlert() {
        if (getFragmentManager() != null) {
            PopupDialogFragment dialog = PopupDialogFragment.newInstance(6, settings);
            dialog.setOnConfirmListener(this::finishForTrial);
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Only the first matching branch runs, so the earlier checks take priority. Every branch
     * except the upsell also needs getFragmentManager() to be non-null.
     */
    protected void showStartupDialogs() {
        if (settings.isChildLinked()) {
            navigateForward(UpsellFragment.newInstance(settings));
        } else if (settings.isPremiumActive() && getFragmentManager() != null) {
            showPremiumAlert();
        } else if (settings.isTrialExpired() && getFragmentManager() != null) {
            showTrialAlert();
        } else if (settings.needsPromoAlert(getContext()) && getFragmentManager() != null) {
            showSponsorshipOverlay();
        } else if (settings.needsFirstLoginReminder() && getFragmentManager() != null) {
            showChildPictureDialog();
        } else if (settings.needsSponsorshipReminder(getContext()) && getFragmentManager() != null) {
            showNpsPrompt();
        }
    }

    /**
     * Starts a 500 ms fade and removes the view in the same call, then clears overlayView so later
     * calls and back handling see no overlay.
     */
    protected void removeOverlay() {
        if (getActivity() != null && overlayView != null) {
            final ViewGroup rootView = getActivity().getWindow().findViewById(android.R.id.content);
            final AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(500);
            overlayView.startAnimation(animation);
            rootView.removeView(overlayView);
            overlayView = null;
        }
    }

    protected void showInstallLinkDialog() {
        InstallLinkDialog dialog = InstallLinkDialog.newInstance(settings);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Acts only when the parent code names an existing profile and the pairing code names one of
     * its apps. A failed lookup returns with both codes kept, so a later call can retry. iOS apps
     * open the child's dashboard, others open usage stats for that app, and both codes are cleared
     * afterwards.
     */
    protected void showChildActions() {
        if (TextUtils.isEmpty(settings.getParentCode())) {
            return;
        }
        final ChildRules child = settings.findProfileById(settings.getParentCode());
        if (child == null) {
            return;
        }
        final App childApp = child.findApp(settings.getPairingCode());
        if (childApp == null) {
            return;
        }
        viewPager.setCurrentItem(1 + settings.getProfileList().indexOf(child));

        if (childApp.getPlatform() == Platform.iOS) {
            new ChildNavigator(getActivity(), child, settings)
                    .openDashboard(getFragmentManager());
        } else {
            new ChildNavigator(getActivity(), child, settings)
                    .openUsageStats(getFragmentManager(), childApp);
        }

        settings.setPairingCode(null);
        settings.setParentCode(null);
    }

    /**
     * An alert left open when premium becomes valid is dismissed on return, with state loss
     * allowed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activeDialog != null && settings.isPremiumValid()) {
            activeDialog.dismissAllowingStateLoss();
            activeDialog = null;
        }

    }

    /**
     * Order matters: selectPendingChild, openPendingSelection and showChildActions each set the
     * page, so the last one that finds its data decides which page shows.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        openDinnerTimeIfRequested();
        showInstallLinkIfRequested();
        selectPendingChild();
        openPendingSelection();
        showChildActions();
    }
}
