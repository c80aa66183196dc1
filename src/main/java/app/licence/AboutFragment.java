package app.licence;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orange.essentials.otb.OtbActivity;
import com.garvivel.remote.parental.R;

import app.account.Account;
import app.actions.WebPageFragment;
import app.drawer.DrawerFragment;
import app.styleable.BaseHomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer screen showing the app title and version, with links to the badge, privacy and terms
 * pages.
 */
public class AboutFragment extends DrawerFragment {
    private void openBadgeLink(View view) {
        // The host must be a BaseHomeActivity, or this cast throws ClassCastException.
        // setChoosingPicture is called before OtbActivity is started, so that coming back from it
        // leaves this screen as it is.
        BaseHomeActivity activty = (BaseHomeActivity) R();
        activty.setChoosingPicture();
        Intent i = new Intent(R(), OtbActivity.class);
        R().startActivity(i);
    }

    private void openPrivacyLink(View view) {
        disableDrawerSwipe();
        navigateForward(WebPageFragment.createPrivacyPoliciesPage(settings, R()));
    }

    private void openCguLink(View view) {
        disableDrawerSwipe();
        navigateForward(WebPageFragment.createCguPage(settings, R()));
    }

    public static AboutFragment newInstance(Account account) {
        AboutFragment fragment = new AboutFragment();
        fragment.setSettings(account);

        return fragment;
    }

    private void addPermissionTerms() {
        // Groups are passed to A in the order they are added here. Contacts, camera and sms each
        // also get l(false), k(TRUE) and n(GRANTED), and the improvement group gets m(false).
        List<y5.b_2> groups = new ArrayList<>();
        groups.add(x5.c_2.c(R(), z5.c_2.IDENTITY, z5.b_2.MAIN, z5.a_2.TRUE));
        groups.add(x5.c_2.c(R(), z5.c_2.LOCATION, z5.b_2.MAIN, z5.a_2.TRUE));
        groups.add(x5.c_2.a(R(), z5.c_2.STORAGE, z5.b_2.MAIN));

        y5.b_2 contacts = x5.c_2.a(R(), z5.c_2.CONTACTS, z5.b_2.MAIN);
        contacts.l(false);
        contacts.k(z5.a_2.TRUE);
        contacts.n(z5.f_2.GRANTED);
        groups.add(contacts);

        y5.b_2 improvement = x5.c_2.c(R(), z5.c_2.IMPROVEMENT_PROGRAM, z5.b_2.MAIN, z5.a_2.TRUE);
        improvement.m(false);
        groups.add(improvement);

        y5.b_2 camera = x5.c_2.a(R(), z5.c_2.CAMERA, z5.b_2.OTHERS);
        camera.l(false);
        camera.k(z5.a_2.TRUE);
        camera.n(z5.f_2.GRANTED);
        groups.add(camera);

        y5.b_2 sms = x5.c_2.a(R(), z5.c_2.SMS, z5.b_2.OTHERS);
        sms.l(false);
        sms.k(z5.a_2.TRUE);
        sms.n(z5.f_2.GRANTED);
        groups.add(sms);

        groups.add(x5.c_2.e(R(), z5.d_2.THREE));
        groups.add(x5.c_2.a(R(), z5.c_2.BILLING, z5.b_2.USAGE));
        groups.add(x5.c_2.a(R(), z5.c_2.ADVERTISE, z5.b_2.USAGE));
        groups.add(x5.c_2.a(R(), z5.c_2.SOCIAL_INFO, z5.b_2.USAGE));

        List<y5.a_2> terms = new ArrayList<>();
        terms.add(new y5.a_2(z5.e_2.TEXT, R.string.badge_term_sharing_title, R.string.badge_term_sharing_text));
        terms.add(new y5.a_2(z5.e_2.TEXT, R.string.badge_term_usage_title, R.string.badge_term_usage_text));
        terms.add(new y5.a_2(z5.e_2.TEXT, R.string.badge_term_storage_title, R.string.badge_term_storage_text));
        terms.add(new y5.a_2(z5.e_2.TEXT, R.string.badge_privacy_title, R.string.badge_privacy_text));

        x5.e_2.INSTANCE.A(R(), groups, terms);
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////////Lifecycle////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public View c1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is emptied first so that views left in it by an earlier screen do not stay
        // under this one.
        if (container != null) container.removeAllViews();
        i2(true);

        if (getActionBarCompat() != null) {
            setTitle(getString(R.string.dialog_about_title));
            hideLoading();
        }

        AboutFragment fragment = this;
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView) view.findViewById(R.id.fragment_about_app_title_textView)).setText(B0(R.string.app_name));
        ((TextView) view.findViewById(R.id.fragment_about_app_version_textView)).setText("3.7.11");
        // The badge label and link are always made visible, whatever the layout declares.
        view.findViewById(R.id.fragment_about_app_badge_label).setVisibility(View.VISIBLE);
        view.findViewById(R.id.fragment_about_app_badge_link).setVisibility(View.VISIBLE);
        view.findViewById(R.id.fragment_about_app_badge_link).setOnClickListener(v -> fragment.openBadgeLink(v));
        view.findViewById(R.id.fragment_about_app_privacy_link).setOnClickListener(v -> fragment.openPrivacyLink(v));
        view.findViewById(R.id.fragment_about_app_cgu_link).setOnClickListener(v -> fragment.openCguLink(v));

        // The drawer is looked up on the host activity, not on this fragment's view. The cast
        // needs the host's drawer_layout to be an a0.a_2.
        drawerLayout = (a0.a_2) R().findViewById(R.id.drawer_layout);
        setupDrawer(drawerLayout);

        // The permission groups and terms are passed to x5.e_2.INSTANCE only while its B() returns
        // false.
        if (!x5.e_2.INSTANCE.B()) addPermissionTerms();
        return view;
    }

    @Override
    public void t1() {
        // Drawer swipe is turned off before opening the privacy or terms page, and turned back on
        // here after super.t1(). This screen is then marked as the selected drawer section.
        super.t1();
        enableDrawerSwipe();
        selectSection(DrawerFragment.DrawerSection.About);
    }
}
