/*
 * Shows error popups as PopupDialogFragment instances over a FragmentActivity, with one public
 * method per error that passes a fixed popup type code to showPopup. showPopup does nothing when
 * the activity is null, destroyed or finishing. Otherwise it adds the popup through the activity's
 * support fragment manager.
 */
package app.dialog;

import android.annotation.TargetApi;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.dialog2.PopupDialogFragment;

public class ChildFragmentLauncher {

    /**
     * Adds the popup with no container id and no tag, then commits. The add is skipped when the
     * manager's current fragment list already contains a fragment equal to the new one.
     */
    private void showPopup(int popupType, FragmentActivity activity) {
        if (isActivityUnavailable(activity)) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm != null) {
            PopupDialogFragment popup = PopupDialogFragment.newInstance(popupType, null);
            if (!fm.getFragments().contains(popup)) {
                fm.beginTransaction().add(popup, null).commit();
            }
        }
    }

    public void showAccountAlreadyCreated(FragmentActivity activity) {
        showPopup(41, activity);
    }

    public void showAccountLocked(FragmentActivity activity) {
        showPopup(42, activity);
    }

    public void showConnectionError(FragmentActivity activity) {
        showPopup(10, activity);
    }

    public void showIncorrectEmail(FragmentActivity activity) {
        showPopup(30, activity);
    }

    /**
     * A JSON error shows the same popup as a server error.
     */
    public void showJsonError(FragmentActivity activity) {
        showServerError(activity);
    }

    public void showServerError(FragmentActivity activity) {
        showPopup(11, activity);
    }

    public void showWrongLoginPassword(FragmentActivity activity) {
        showPopup(21, activity);
    }

    public void showIncorrectPassword(FragmentActivity activity) {
        showPopup(32, activity);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isActivityUnavailable(FragmentActivity activity) {
        // isDestroyed needs API 17, hence the TargetApi annotation. The null test comes first, so
        // a null activity is never dereferenced.
        return activity == null || activity.isDestroyed() || activity.isFinishing();
    }
}
