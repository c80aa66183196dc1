/*
 * Shows the About screen inside the navigation drawer: the app name and version, a trust badge
 * link and links to the privacy policy and terms pages. The badge link starts OtbActivity on the
 * host. The privacy and terms links turn off drawer swipe and push a WebPageFragment built from
 * the account, and onResume turns swipe back on when this screen shows again. On the first view
 * creation while TrustBadgeManager.INSTANCE is not yet initialized, addPermissionTerms fills it
 * with permission groups and text terms. Create it through newInstance, because the link handlers
 * read settings.
 */
package app.licence;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orange.essentials.otb.OtbActivity;
import com.orange.essentials.otb.manager.TrustBadgeElementFactory;
import com.orange.essentials.otb.manager.TrustBadgeManager;
import com.orange.essentials.otb.model.Term;
import com.orange.essentials.otb.model.type.RatingType;
import com.orange.essentials.otb.model.type.TermType;
import com.garvivel.remote.parental.R;

import app.account.Account;
import app.actions.WebPageFragment;
import app.drawer.DrawerFragment;
import app.permission.AppUsesPermission;
import app.permission.ElementType;
import app.permission.GroupType;
import app.permission.UserPermissionStatus;
import app.styleable.BaseHomeActivity;
import app.trust.TrustBadgeElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no state of its own; the account handed to newInstance is stored with setSettings and read
 * back as settings when the web pages are built.
 */
public class AboutFragment extends DrawerFragment {
    private void openBadgeLink(View view) {
        // The host must be a BaseHomeActivity, or this cast throws ClassCastException.
        // setChoosingPicture is called before OtbActivity is started, so that coming back from it
        // leaves this screen as it is.
        BaseHomeActivity activity = (BaseHomeActivity) getActivity();
        activity.setChoosingPicture();
        Intent i = new Intent(getActivity(), OtbActivity.class);
        getActivity().startActivity(i);
    }

    /**
     * Swipe is disabled before the page is pushed so the drawer cannot be dragged open over it;
     * onResume re-enables it on return.
     */
    private void openPrivacyLink(View view) {
        disableDrawerSwipe();
        navigateForward(WebPageFragment.createPrivacyPoliciesPage(settings, getActivity()));
    }

    /**
     * Same flow as openPrivacyLink, but the page comes from createCguPage.
     */
    private void openCguLink(View view) {
        disableDrawerSwipe();
        navigateForward(WebPageFragment.createCguPage(settings, getActivity()));
    }

    /**
     * Only entry point that sets the account; a fragment made with the bare constructor has no
     * settings for the privacy and terms pages.
     */
    public static AboutFragment newInstance(Account account) {
        AboutFragment fragment = new AboutFragment();
        fragment.setSettings(account);

        return fragment;
    }

    private void addPermissionTerms() {
        // Groups are passed to initialize in the order they are added here. Contacts, camera and sms
        // each also get setEnabled(false), setAppPermission(TRUE) and setUserPermissionStatus(GRANTED),
        // and the improvement group gets setToggable(false).
        List<TrustBadgeElement> groups = new ArrayList<>();
        // Identity and location pass AppUsesPermission.TRUE to the factory, while storage uses the
        // three-argument form and keeps whatever the factory sets by default.
        groups.add(TrustBadgeElementFactory.createElement(getActivity(), GroupType.IDENTITY, ElementType.MAIN, AppUsesPermission.TRUE));
        groups.add(TrustBadgeElementFactory.createElement(getActivity(), GroupType.LOCATION, ElementType.MAIN, AppUsesPermission.TRUE));
        groups.add(TrustBadgeElementFactory.createElement(getActivity(), GroupType.STORAGE, ElementType.MAIN));

        TrustBadgeElement contacts = TrustBadgeElementFactory.createElement(getActivity(), GroupType.CONTACTS, ElementType.MAIN);
        contacts.setEnabled(false);
        contacts.setAppPermission(AppUsesPermission.TRUE);
        contacts.setUserPermissionStatus(UserPermissionStatus.GRANTED);
        groups.add(contacts);

        // Improvement is marked as used by the app and made non-toggleable, so its switch cannot
        // be changed.
        TrustBadgeElement improvement = TrustBadgeElementFactory.createElement(getActivity(), GroupType.IMPROVEMENT_PROGRAM, ElementType.MAIN, AppUsesPermission.TRUE);
        improvement.setToggable(false);
        groups.add(improvement);

        TrustBadgeElement camera = TrustBadgeElementFactory.createElement(getActivity(), GroupType.CAMERA, ElementType.OTHERS);
        camera.setEnabled(false);
        camera.setAppPermission(AppUsesPermission.TRUE);
        camera.setUserPermissionStatus(UserPermissionStatus.GRANTED);
        groups.add(camera);

        TrustBadgeElement sms = TrustBadgeElementFactory.createElement(getActivity(), GroupType.SMS, ElementType.OTHERS);
        sms.setEnabled(false);
        sms.setAppPermission(AppUsesPermission.TRUE);
        sms.setUserPermissionStatus(UserPermissionStatus.GRANTED);
        groups.add(sms);

        // The rating element goes into the same list as the permission groups, between the OTHERS
        // elements and the USAGE elements.
        groups.add(TrustBadgeElementFactory.createRating(getActivity(), RatingType.THREE));
        groups.add(TrustBadgeElementFactory.createElement(getActivity(), GroupType.BILLING, ElementType.USAGE));
        groups.add(TrustBadgeElementFactory.createElement(getActivity(), GroupType.ADVERTISE, ElementType.USAGE));
        groups.add(TrustBadgeElementFactory.createElement(getActivity(), GroupType.SOCIAL_INFO, ElementType.USAGE));

        // Four TEXT terms, each a title and body string resource, in the order sharing, usage,
        // storage, privacy.
        List<Term> terms = new ArrayList<>();
        terms.add(new Term(TermType.TEXT, R.string.badge_term_sharing_title, R.string.badge_term_sharing_text));
        terms.add(new Term(TermType.TEXT, R.string.badge_term_usage_title, R.string.badge_term_usage_text));
        terms.add(new Term(TermType.TEXT, R.string.badge_term_storage_title, R.string.badge_term_storage_text));
        terms.add(new Term(TermType.TEXT, R.string.badge_privacy_title, R.string.badge_privacy_text));

        // Both lists are handed over in one call together with the activity as context.
        TrustBadgeManager.INSTANCE.initialize(getActivity(), groups, terms);
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////////Lifecycle////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any views already in the container, since the inflated view is not attached here
        // (attachToRoot is false) and the framework adds it afterwards.
        if (container != null) container.removeAllViews();
        setHasOptionsMenu(true);

        // Title and child photo are only touched when an action bar exists, so the view is still
        // built without one.
        if (getActionBarCompat() != null) {
            setTitle(getString(R.string.dialog_about_title));
            hideChildPhoto();
        }

        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView) view.findViewById(R.id.fragment_about_app_title_textView)).setText(getText(R.string.app_name));
        ((TextView) view.findViewById(R.id.fragment_about_app_version_textView)).setText("3.7.11");
        // The badge label and link are made visible in code, whatever visibility the layout gives
        // them.
        view.findViewById(R.id.fragment_about_app_badge_label).setVisibility(View.VISIBLE);
        view.findViewById(R.id.fragment_about_app_badge_link).setVisibility(View.VISIBLE);
        // Each link forwards its clicked view to a private handler; the handlers do not use it.
        view.findViewById(R.id.fragment_about_app_badge_link).setOnClickListener(v -> openBadgeLink(v));
        view.findViewById(R.id.fragment_about_app_privacy_link).setOnClickListener(v -> openPrivacyLink(v));
        view.findViewById(R.id.fragment_about_app_cgu_link).setOnClickListener(v -> openCguLink(v));

        // The drawer is looked up on the host activity, not on this fragment's view. The host's
        // drawer_layout must be a DrawerLayout.
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        setupDrawer(drawerLayout);

        // The permission groups and terms are passed to TrustBadgeManager.INSTANCE only while its
        // isInitialized() returns false.
        if (!TrustBadgeManager.INSTANCE.isInitialized()) addPermissionTerms();
        return view;
    }

    @Override
    public void onResume() {
        // Drawer swipe is turned off before opening the privacy or terms page, and turned back on
        // here after super.onResume(). This screen is then marked as the selected drawer section.
        super.onResume();
        enableDrawerSwipe();
        selectSection(DrawerFragment.DrawerSection.About);
    }
}
