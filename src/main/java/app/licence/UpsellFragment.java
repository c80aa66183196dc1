/*
 * Shows the subscription upsell screen: an intro text and a button that opens the subscribe web
 * page. On creation it clears the account's child-linked flag and fills the screen one of two
 * ways: a centered bold intro with a price picked from the device currency, or a message giving
 * the days left. On each resume it selects the Subscription drawer section, but once the account
 * has a valid premium it pops itself off the back stack and selects My Family instead.
 */
package app.licence;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.account.Account;
import app.actions.LoginEntry;
import app.actions.WebPageFragment;
import app.drawer.DrawerFragment;
import app.drawer.DrawerFragment.DrawerSection;
import app.family.header.FontCache;
import app.styleable.AnalyticsTracker;

import com.garvivel.remote.parental.R;

import java.util.Currency;
import java.util.Locale;

public class UpsellFragment extends DrawerFragment {

    /**
     * Button handler: turns off drawer swiping, opens the subscribe page with the side-menu entry
     * point, and moves the drawer selection to My Family.
     */
    private void openUpgradeMenu(View v) {
        disableDrawerSwipe();
        navigateForward(WebPageFragment.createSubscribePage(settings, getContext(), LoginEntry.SideMenu));
        selectSection(DrawerSection.MyFamily);
    }

    /**
     * Logs the page view and passes the account through the settings field.
     */
    public static UpsellFragment newInstance(Account account) {
        AnalyticsTracker.logMessage("[Page] Upsell");
        UpsellFragment upsellFragment = new UpsellFragment();
        upsellFragment.settings = account;
        return upsellFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            container.removeAllViews();
        }
        setHasOptionsMenu(true);

        if (getActionBarCompat() != null) {
            setTitle(getString(R.string.fragment_dashboard_drawer_subscribe));
            hideChildPhoto();
        }
        // Each creation of this screen clears the child-linked flag on the account.
        settings.setChildLinked(false);
        View fragmentUpsell = inflater.inflate(R.layout.fragment_upsell, container, false);
        TextView introduction = (TextView) fragmentUpsell
                .findViewById(R.id.fragment_upsell_intro_textView);
        Button upsellButton = (Button) fragmentUpsell
                .findViewById(R.id.fragment_upsell_button);

        // The intro's visibility in the layout picks the variant: when the layout hides it, it is
        // shown centered and bold and the button text gets a price.
        if (introduction.getVisibility() == View.GONE) {
            introduction.setVisibility(View.VISIBLE);
            introduction.setGravity(Gravity.CENTER);
            introduction.setTypeface(FontCache.loadTypeface(getContext(), "Bold"));
            // The price follows the default locale's currency code: CAD, EUR and GBP each have
            // their own string, and any other code gets $2.99. A locale using EUR, for example,
            // puts 2,99€ into the button text.
            String currencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            upsellButton.setText(getString(R.string.upsell_fragment_v2_button,
                    currencyCode.contentEquals("CAD") ? "CAD$3.99"
                            : currencyCode.contentEquals("EUR") ? "2,99€"
                            : currencyCode.contains("GBP") ? "£2.99" : "$2.99"));
        } else {
            // Otherwise the intro text is filled with the account's remaining days.
            introduction.setText(getString(R.string.upsell_fragment_introduction, settings.getDaysLeft()));
        }
        upsellButton.setOnClickListener(v -> openUpgradeMenu(v));
        drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        setupDrawer(drawerLayout);
        return fragmentUpsell;
    }

    @Override
    public void onResume() {
        super.onResume();
        enableDrawerSwipe();
        selectSection(DrawerSection.Subscription);
        // Once the premium is valid, coming back to this screen pops it and moves the drawer
        // selection back to My Family.
        if (settings.isPremiumValid()) {
            getActivity().getSupportFragmentManager().popBackStack();
            selectSection(DrawerSection.MyFamily);
        }
    }

    @Override
    public String getSubtitle() {
        return "dashboard";
    }
}
