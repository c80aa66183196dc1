/*
 * Base for the login screens. It swaps a fresh LoginFragment into R.id.fragmentContainer and moves
 * to other AppSettingsFragment screens with slide animations, handing each new fragment the
 * inherited settings Account. After each error dialog it restores the login button and progress
 * bar. showPage and showLoginPage share backStackListener: when the back stack is not empty,
 * showPage pops it, and the listener does the replacement once the pop is applied, then
 * unregisters itself. resetLoginState has no effect until a subclass binds loginButton and
 * progressBar.
 */
package app.actions;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.garvivel.remote.parental.R;

import app.dialog.ChildFragmentLauncher;
import app.drawer.MyFamilyFragment;
import app.fragment.AppSettingsFragment;

/**
 * Abstract connection controller screen.
 */
public abstract class BaseLoginFragment extends AppSettingsFragment {
    /**
     * Package-private so LoginFragment.bindViews can assign them; both stay null until then.
     */
    Button loginButton;
    ProgressBar progressBar;
    /**
     * Kept as a field so showLoginPage can remove the same lambda instance that showPage
     * registered; each popping showPage call overwrites it.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Runs from the back-stack listener once the pop started by showPage is applied. It does the
     * same replacement as showPage's empty-stack branch.
     */
    private void showLoginPage(final FragmentManager fragmentManager, boolean newAccount) {
        final LoginFragment loginFragment = LoginFragment.newInstance(settings);
        // Without this, the new page's onResume would call attemptLogin with a saved password.
        loginFragment.markSkipAutoLogin();
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, loginFragment).commit();
        if (settings != null) {
            settings.reset(newAccount);
        }
        // Unregistering last keeps later back-stack changes, including the one from this page's
        // own navigation, from replacing the page again.
        fragmentManager.removeOnBackStackChangedListener(backStackListener);
    }

    void onPremiumActivated() {
        new ChildFragmentLauncher().showAccountLocked(getActivity());
        resetLoginState();
    }

    void onPasswordIncorrect() {
        new ChildFragmentLauncher().showIncorrectPassword(getActivity());
        resetLoginState();
    }

    /**
     * This, showJsonError and showServerError also call settings.reset(true).
     * onPremiumActivated, onPasswordIncorrect and onUnknownLogin do not.
     */
    void showConnectionError() {
        new ChildFragmentLauncher().showConnectionError(getActivity());
        // Unlike showPage, there is no null check on settings here, so it must be non-null.
        settings.reset(true);
        resetLoginState();
    }

    /**
     * A null manager is a no-op. When getBackStackEntryCount() is zero or less, the page is
     * replaced at once; otherwise the replacement waits for the listener registered below.
     */
    public void showPage(final FragmentManager fragmentManager, final boolean newAccount) {
        if (fragmentManager == null) {
            return;
        }
        // Example: with two entries, the listener is added, popBackStack() schedules removal of
        // the top entry, and showLoginPage runs when that change is applied.
        if (fragmentManager.getBackStackEntryCount() <= 0) {
            final LoginFragment fragment = LoginFragment.newInstance(settings);
            fragment.markSkipAutoLogin();
            fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
            if (settings != null) {
                settings.reset(newAccount);
            }
            return;
        }
        // Assigned before registering so the later removeOnBackStackChangedListener call gets this
        // exact lambda.
        backStackListener = () -> showLoginPage(fragmentManager, newAccount);
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        fragmentManager.popBackStack();
    }

    /**
     * An IllegalStateException from the manager, such as a commit after state was saved, is
     * dropped, and the current page stays.
     */
    protected void showPageSafely(final boolean newAccount) {
        try {
            showPage(getFragmentManager(), newAccount);
        } catch (final IllegalStateException ex) {
        }
    }

    /**
     * hideSoftInputFromWindow needs the focused view's window token, so with no activity or no
     * focused view nothing is hidden.
     */
    public void hideKeyboard() {
        if (getActivity() != null) {
            final View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Nothing happens before both views are bound.
     */
    void resetLoginState() {
        if (loginButton != null && progressBar != null) {
            loginButton.setEnabled(true);
            loginButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isActivityUnavailable() {
        // isDestroyed needs API 17, which the annotation marks. The null test comes first, so the
        // later calls never run on a missing activity.
        return getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing();
    }

    public final boolean isValidEmail(final CharSequence charSequence) {
        return !TextUtils.isEmpty(charSequence) && Patterns.EMAIL_ADDRESS.matcher(charSequence).matches();
    }

    void showJsonError() {
        new ChildFragmentLauncher().showJsonError(getActivity());
        settings.reset(true);
        resetLoginState();
    }

    public void openMyFamily() {
        hideKeyboard();
        FragmentManager fragmentManager = getFragmentManager();
        // For a nested fragment, the parent's own manager is used instead of the one that holds
        // this fragment.
        if (getParentFragment() != null) {
            fragmentManager = getParentFragment().getFragmentManager();
        }
        if (fragmentManager == null) {
            return;
        }
        // An IllegalStateException from popBackStack is ignored, and the MyFamily transaction below
        // still runs.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Popping inclusively back to the first entry's id empties the whole stack, so
            // "MyFamily" ends up as the only entry.
            final FragmentManager.BackStackEntry entryAt = fragmentManager.getBackStackEntryAt(0);
            try {
                fragmentManager.popBackStack(entryAt.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (final IllegalStateException ignore) {
            }
        }
        // The four animators are enter, exit, pop-enter and pop-exit, in that order.
        fragmentManager.beginTransaction().setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right).replace(R.id.fragmentContainer, MyFamilyFragment.newInstance(settings)).addToBackStack("MyFamily").commit();
    }

    /**
     * This differs from replaceScreen only by the addToBackStack() call with the target's subtitle.
     * navigateBackward mirrors the slide directions.
     */
    protected void navigateForward(final AppSettingsFragment appSettingsFragment) {
        hideKeyboard();
        appSettingsFragment.setSettings(settings);
        FragmentManager fragmentManager = getFragmentManager();
        if (getParentFragment() != null) {
            fragmentManager = getParentFragment().getFragmentManager();
        }
        if (fragmentManager == null) {
            return;
        }
        fragmentManager.beginTransaction().setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right).replace(R.id.fragmentContainer, appSettingsFragment).addToBackStack(appSettingsFragment.getSubtitle()).commit();
    }

    protected void replaceScreen(final AppSettingsFragment appSettingsFragment) {
        hideKeyboard();
        appSettingsFragment.setSettings(settings);
        FragmentManager fragmentManager = getFragmentManager();
        if (getParentFragment() != null) {
            fragmentManager = getParentFragment().getFragmentManager();
        }
        // No back-stack entry is added, so Back does not return to the screen being replaced.
        fragmentManager.beginTransaction().setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right).replace(R.id.fragmentContainer, appSettingsFragment).commit();
    }

    protected void navigateBackward(final AppSettingsFragment appSettingsFragment) {
        hideKeyboard();
        appSettingsFragment.setSettings(settings);
        FragmentManager fragmentManager = getFragmentManager();
        if (getParentFragment() != null) {
            fragmentManager = getParentFragment().getFragmentManager();
        }
        // It neither pops nor pushes the back stack. Only the slide directions differ from
        // replaceScreen.
        fragmentManager.beginTransaction().setCustomAnimations(R.animator.slide_in_from_left, R.animator.slide_out_to_right, R.animator.slide_in_from_right, R.animator.slide_out_to_left).replace(R.id.fragmentContainer, appSettingsFragment).commit();
    }

    void showServerError() {
        new ChildFragmentLauncher().showServerError(getActivity());
        settings.reset(true);
        resetLoginState();
    }

    void showMainPage() {
        // Restores the button first, then clears the back stack and opens MyFamily.
        resetLoginState();
        openMyFamily();
    }

    void onUnknownLogin() {
        // Shows the wrong-login-or-password dialog. As in onPasswordIncorrect, settings keeps its
        // values.
        new ChildFragmentLauncher().showWrongLoginPassword(getActivity());
        resetLoginState();
    }
}
