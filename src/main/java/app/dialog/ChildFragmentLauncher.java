package app.dialog;

import android.annotation.TargetApi;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.dialog2.PopupDialogFragment;

/**
 * Shows popup dialogs selected by a numeric code, and only while the activity is usable.
 */
public class ChildFragmentLauncher {

    private void launchFragment(int fragmentCode, FragmentActivity activity) {
        // Showing a dialog on a missing, finishing or destroyed activity is skipped.
        if (isActivityUnavailable(activity)) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm != null) {
            PopupDialogFragment fragment1 = PopupDialogFragment.newInstance(fragmentCode, null);
            if (!fm.getFragments().contains(fragment1)) {
                fm.beginTransaction().add(fragment1, null).commit();
            }
        }
    }

    public void openPermissions(FragmentActivity activity) {
        launchFragment(41, activity);
    }

    public void openTimeLimits(FragmentActivity activity) {
        launchFragment(42, activity);
    }

    public void openAppBlocks(FragmentActivity activity) {
        launchFragment(10, activity);
    }

    public void openBedtime(FragmentActivity activity) {
        launchFragment(30, activity);
    }

    /**
     * Location opens the same popup as notifications.
     */
    public void openLocation(FragmentActivity activity) {
        openNotifications(activity);
    }

    public void openNotifications(FragmentActivity activity) {
        launchFragment(11, activity);
    }

    public void openWebFilter(FragmentActivity activity) {
        launchFragment(21, activity);
    }

    public void openContacts(FragmentActivity activity) {
        launchFragment(32, activity);
    }

    /**
     * Activity.isDestroyed needs API 17. A null activity also counts as unavailable.
     */
    @TargetApi(17)
    public boolean isActivityUnavailable(FragmentActivity activity) {
        return activity == null || activity.isDestroyed() || activity.isFinishing();
    }
}
