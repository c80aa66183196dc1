/*
 * Hosts the three enrollment tutorial pages in a ViewPager and acts as their navigator.
 * onCreateView switches the window so the status bar can be tinted, builds the page fragments and
 * posts the adapter setup. Every page selection logs an analytics title, tints the status bar with
 * the page's color and starts the page's entry animations. Connect Now, Sign Up and Back each
 * restore the window flags before moving to the login, account-creation or landing screen.
 */
package app.enroll.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.account.Account;
import app.account.EnrollStep;
import app.actions.BaseLoginFragment;
import app.actions.LoginFragment;
import app.actions.WebPageFragment;
import app.styleable.AnalyticsTracker;

import com.garvivel.remote.parental.R;

import onboarding.ui.AccountCreationFragment;
import onboarding.ui.LandingFragment;

public class TutorialsFragment extends BaseLoginFragment implements ViewPager.OnPageChangeListener, TutorialNavigator {

    private ViewPager viewPager;

    private TutorialPageFragment[] pages;

    /**
     * Analytics names indexed in step with pages, so both arrays must keep the same length and
     * order.
     */
    private String[] pageTitles = {
            "[Page] Enroll Tutorial 1",
            "[Page] Enroll Tutorial 2",
            "[Page] Enroll Tutorial 3"
    };

    /**
     * True only until the first page selection, which lets the phone animate once and be skipped
     * on later swipes.
     */
    private boolean firstPage = true;

    private void setupPager() {
        // Uses the child fragment manager because the page fragments belong to this fragment
        // rather than to the activity.
        viewPager.setAdapter( new FragmentPagerAdapter(this.getChildFragmentManager()) {

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }
        });
        // Selects page 0 directly so the first page gets its log, color and animations as soon as
        // the adapter is set.
        onPageSelected(0);
    }

    public static TutorialsFragment newInstance(Account account) {
        final TutorialsFragment instance = new TutorialsFragment();
        instance.setSettings(account);
        // Kept across activity configuration changes instead of being recreated, although
        // onCreateView still rebuilds the pages each time.
        instance.setRetainInstance(true);
        return instance;
    }

    @Override
    public void onBackPressed() {
        Window window = this.getActivity().getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.navigateBackward(LandingFragment.newInstance(this.settings));

        super.onBackPressed();
    }

    @Override
    public void onConnectNow() {
        Window window = this.getActivity().getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.replaceScreen(LoginFragment.newInstance(this.settings));
    }

    @Override
    public void onSignUp() {
        Window window = this.getActivity().getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // A boolean resource picks the sign-up path. When it is set, the login screen replaces
        // this one and the account-creation web page is then opened forward. Otherwise the native
        // account-creation screen replaces this one.
        if (this.getResources().getBoolean(R.bool.hasSignUpWebview)) {
            this.replaceScreen(LoginFragment.newInstance(this.settings));
            this.navigateForward(WebPageFragment.createAccountCreationPage(this.settings, this.getActivity() ));
        } else {
            this.replaceScreen(AccountCreationFragment.newInstance(this.settings));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Window window = this.getActivity().getWindow();
        // Clearing translucent status and enabling system-bar backgrounds lets the pages'
        // setStatusBarColor calls take effect, and each exit path reverses both flags.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        View view = inflater.inflate(R.layout.install_tutorials, container, false);
        this.viewPager = view.findViewById(R.id.view_pager);

        // Only TutorialPage3 gets this fragment as its navigator, so its buttons are the ones that
        // lead out of the tutorial.
        this.pages = new TutorialPageFragment[] {
            new TutorialPage1(),
            new TutorialPage2(),
            new TutorialPage3().setListener(this),
        };

        this.viewPager.addOnPageChangeListener(this);

        // Posted so the adapter is set and page 0 is selected after the pager is attached, not
        // during inflation.
        this.viewPager.post( ()-> this.setupPager() );

        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Guards against calls before onCreateView has built the pages and against out-of-range
        // positions.
        if (this.pages == null || this.pages.length <= position) return;
        AnalyticsTracker.logMessage(this.pageTitles[position]);

        this.pages[position].applyStatusBarColor();
        // On the first call this passes true, so TutorialPage1 animates its phone and its arrows
        // start at 600 ms. On returning to page 0 later it passes false, so the arrows start at
        // 100 ms.
        this.pages[position].setShouldAnimate(this.firstPage);
        this.pages[position].startAnimations();
        this.firstPage = false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // When no account is held, one is rebuilt from stored preferences before the enroll step
        // is recorded as Tutorial.
        if (this.settings == null) {
            this.settings = new Account();
            this.settings.loadPreferences(this.getContext());
        }
        this.settings.setEnrollStep(EnrollStep.Tutorial);
    }
}
