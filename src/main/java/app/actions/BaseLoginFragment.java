package app.actions;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.m_2;

import com.garvivel.remote.parental.R;

import app.dialog.ChildFragmentLauncher;
import app.drawer.MyFamilyFragment;
import app.fragment.AppSettingsFragment;

/**
 * Abstract connection controller screen.
 */
public abstract class BaseLoginFragment extends AppSettingsFragment {
    /**
     * These stay null until a subclass binds its views, so resetLoginState checks both.
     */
    Button loginButton;
    ProgressBar progressBar;
    private m_2.o_2 backStackListener;

    /**
     * This runs from the listener set up in showPage. It swaps in a login page that skips
     * auto-login, then resets settings with the caller's flag.
     */
    private void showLoginPage(final m_2 fragmentManager, boolean force) {
        final LoginFragment loginFragment = LoginFragment.newInstance(settings);
        // Without this, the new page's t1 would call attemptLogin with a saved password.
        loginFragment.markSkipAutoLogin();
        fragmentManager.n().q(R.id.fragmentContainer, loginFragment).j();
        if (settings != null) {
            settings.reset(force);
        }
        fragmentManager.j1(backStackListener);
    }

    void onPremiumActivated() {
        new ChildFragmentLauncher().openTimeLimits(R());
        resetLoginState();
    }

    void onPasswordIncorrect() {
        new ChildFragmentLauncher().openContacts(R());
        resetLoginState();
    }

    /**
     * This, onTrialExpiredError and onConnectionFailed also call settings.reset(true).
     * onPremiumActivated, onPasswordIncorrect and onUnknownLogin do not.
     */
    void onAccountSignedIn() {
        new ChildFragmentLauncher().openAppBlocks(R());
        settings.reset(true);
        resetLoginState();
    }

    /**
     * A null manager is a no-op. When p0() is zero or less, the page is replaced at once;
     * otherwise the replacement waits for the listener registered below.
     */
    public void showPage(final m_2 fragmentManager, final boolean b) {
        if (fragmentManager == null) {
            return;
        }
        if (fragmentManager.p0() <= 0) {
            final LoginFragment fragment = LoginFragment.newInstance(settings);
            fragment.markSkipAutoLogin();
            fragmentManager.n().q(R.id.fragmentContainer, fragment).j();
            if (settings != null) {
                settings.reset(b);
            }
            return;
        }
        // The listener is kept in a field so showLoginPage can pass the same instance back to the
        // manager.
        backStackListener = () -> showLoginPage(fragmentManager, b);
        fragmentManager.i(backStackListener);
        fragmentManager.Y0();
    }

    /**
     * An IllegalStateException from showPage is swallowed, so the page change is simply dropped.
     */
    protected void showPageSafely(final boolean b) {
        try {
            showPage(g0(), b);
        } catch (final IllegalStateException ex) {
        }
    }

    public void hideKeyboard() {
        if (R() != null) {
            final View currentFocus = R().getCurrentFocus();
            // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
            if (currentFocus != null) {
                ((InputMethodManager) R().getSystemService("input_method")).hideSoftInputFromWindow(currentFocus.getWindowToken(), 2);
            }
        }
    }

    /**
     * Values 0 and 8 are View.VISIBLE and View.GONE. Nothing happens before both views are bound.
     */
    void resetLoginState() {
        if (loginButton != null && progressBar != null) {
            loginButton.setEnabled(true);
            loginButton.setVisibility(0);
            progressBar.setVisibility(8);
        }
    }

    /**
     * isDestroyed needs API 17.
     */
    @TargetApi(17)
    public boolean isActivityUnavailable() {
        return R() == null || R().isDestroyed() || R().isFinishing();
    }

    /**
     * Null or empty input fails before the pattern is tried.
     */
    public final boolean isValidEmail(final CharSequence charSequence) {
        return !TextUtils.isEmpty(charSequence) && Patterns.EMAIL_ADDRESS.matcher(charSequence).matches();
    }

    void onTrialExpiredError() {
        new ChildFragmentLauncher().openLocation(R());
        settings.reset(true);
        resetLoginState();
    }

    public void openMyFamily() {
        hideKeyboard();
        m_2 fragmentManager = g0();
        if (l0() != null) {
            fragmentManager = l0().g0();
        }
        if (fragmentManager == null) {
            return;
        }
        // An IllegalStateException from Z0 is ignored, and the MyFamily transaction below still
        // runs.
        if (fragmentManager.p0() > 0) {
            final m_2.k_2 entryAt = fragmentManager.o0(0);
            try {
                fragmentManager.Z0(entryAt.getId(), 1);
            } catch (final IllegalStateException ignore) {
            }
        }
        fragmentManager.n().s(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right).q(R.id.fragmentContainer, MyFamilyFragment.newInstance(settings)).g("MyFamily").j();
    }

    /**
     * This differs from replaceScreen only by the g() call with the target's subtitle.
     * navigateBackward mirrors the slide directions.
     */
    protected void navigateForward(final AppSettingsFragment appSettingsFragment) {
        hideKeyboard();
        appSettingsFragment.setSettings(settings);
        m_2 fragmentManager = g0();
        if (l0() != null) {
            fragmentManager = l0().g0();
        }
        if (fragmentManager == null) {
            return;
        }
        fragmentManager.n().s(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right).q(R.id.fragmentContainer, appSettingsFragment).g(appSettingsFragment.getSubtitle()).j();
    }

    protected void replaceScreen(final AppSettingsFragment appSettingsFragment) {
        hideKeyboard();
        appSettingsFragment.setSettings(settings);
        m_2 fragmentManager = g0();
        if (l0() != null) {
            fragmentManager = l0().g0();
        }
        fragmentManager.n().s(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right).q(R.id.fragmentContainer, appSettingsFragment).j();
    }

    protected void navigateBackward(final AppSettingsFragment appSettingsFragment) {
        hideKeyboard();
        appSettingsFragment.setSettings(settings);
        m_2 fragmentManager = g0();
        if (l0() != null) {
            fragmentManager = l0().g0();
        }
        fragmentManager.n().s(R.animator.slide_in_from_left, R.animator.slide_out_to_right, R.animator.slide_in_from_right, R.animator.slide_out_to_left).q(R.id.fragmentContainer, appSettingsFragment).j();
    }

    void onConnectionFailed() {
        new ChildFragmentLauncher().openNotifications(R());
        settings.reset(true);
        resetLoginState();
    }

    /**
     * Button state is restored before navigating away.
     */
    void showMainPage() {
        resetLoginState();
        openMyFamily();
    }

    void onUnknownLogin() {
        new ChildFragmentLauncher().openWebFilter(R());
        resetLoginState();
    }
}
