/*
 * Shows a web page inside a drawer-hosting fragment, built by static factories that pick a URL
 * from string resources and flag drawer or purchase behaviour before the view exists. Most
 * factories fill the URL template with the device locale and sometimes the account login, token or
 * an entry-point label. onCreateView reads the fields those factories set: it configures the
 * action bar, optionally wires the drawer, loads the URL with JavaScript on, and installs a
 * client. That client turns main-frame load errors into a connection dialog and treats two URL
 * patterns as signals to leave the page. onResume and onPause attach and detach a keyboard padding
 * helper around the root view.
 */
package app.actions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garvivel.remote.parental.R;

import app.account.Account;
import app.dialog.ChildFragmentLauncher;
import app.drawer.DrawerFragment;
import app.styleable.AnalyticsTracker;
import app.text.KeyboardPaddingHelper;

import app.campaign.CampaignParams;

/**
 * Instances are meant to come from the static create methods, since url, showDrawer, inAppPurchase
 * and the inherited settings are plain fields assigned only there.
 */
public class WebPageFragment extends DrawerFragment {

    /**
     * Final address handed to the WebView, already formatted and, for account creation, carrying
     * campaign parameters.
     */
    private String url;
    /**
     * Kept so the keyboard padding helper in onResume and onPause can act on the inflated layout.
     */
    private View rootView;
    /**
     * When true, onCreateView wires the drawer and highlights selectedSection; only the help,
     * forum and other-apps factories set it.
     */
    private Boolean showDrawer = false;
    /**
     * Set only by createSubscribePage; it makes reaching the close URL mark the account premium.
     */
    private Boolean inAppPurchase = false;

    public static WebPageFragment createAdvicesPage(Account settings, Context context) {
        AnalyticsTracker.logMessage("[Page] Advices");
        // Formats the template with the configuration locale and the account login, in that order.
        String url = context.getString(R.string.webview_advices_url, context.getResources().getConfiguration().locale, settings.getLogin());
        return createPage(settings, url);
    }

    public static WebPageFragment createHelpPage(Account settings, Context context){
        AnalyticsTracker.logMessage("[Page] Help");
        String urlTemplate = context.getString(R.string.webview_assistance_url);
        // Defaults to the raw template, so a resource without the marker substring is loaded
        // exactly as written.
        String url = urlTemplate;
        // Only the default templates take format arguments
        if (urlTemplate.contains("examplecorp"))
            url = context.getString(R.string.webview_assistance_url, context.getResources().getConfiguration().locale, settings.getLogin(), settings.getSoftwareToken());
        WebPageFragment webPageFragment = createPage(settings, url);

        webPageFragment.showDrawer = true;
        // The drawer highlights this section once onCreateView calls selectSection.
        webPageFragment.selectedSection = DrawerSection.Assistance;

        return webPageFragment;
    }

    public static WebPageFragment createCguPage(Account settings, Context context) {
        String urlTemplate = context.getString(R.string.webview_cgu_url);
        String url = urlTemplate;
        if (urlTemplate.contains("examplecorp"))
            url = context.getString(R.string.webview_cgu_url, context.getResources().getConfiguration().locale);
        return createPage(settings, url);
    }

    public static WebPageFragment createForgotLoginPage(Account settings, Context context) {
        AnalyticsTracker.logMessage("[Page] Forgot login");
        String url = context.getString(R.string.webview_forgot_login_url);
        return createPage(settings, url);

    }

    public static WebPageFragment createForgotPasswordPage(Account settings, Context context) {
        AnalyticsTracker.logMessage("[Page] Forgot password");
        String url = context.getString(R.string.webview_forgot_password_url, context.getResources().getConfiguration().locale);
        return createPage(settings, url);
    }

    public static WebPageFragment createForumPage(Account settings, Context context) {
        AnalyticsTracker.logMessage("[Page] Forums");

        String url = context.getString(R.string.webview_forum_url);
        WebPageFragment webPageFragment = createPage(settings, url);

        webPageFragment.showDrawer = true;
        webPageFragment.selectedSection = DrawerSection.Forum;

        return webPageFragment;
    }

    /**
     * Shared by every factory: stores the URL and account on a new instance and leaves the drawer
     * and purchase flags false.
     */
    private static WebPageFragment createPage(Account settings, String url) {
        WebPageFragment fragment = new WebPageFragment();
        fragment.url = url;
        fragment.settings = settings;
        return fragment;
    }

    public static WebPageFragment createNoticeToParentsPage(Account settings, Context context) {
        String url = context.getString(R.string.webview_notice_to_parents_url);
        return createPage(settings, url);
    }

    public static WebPageFragment createOtherAppsPage(Account settings, Context context) {
        AnalyticsTracker.logMessage("[Page] Other Applications");
        String url = context.getString(R.string.webview_other_apps_url);
        WebPageFragment fragment = createPage(settings, url);
        fragment.showDrawer = true;
        fragment.selectedSection = DrawerSection.OtherApps;
        return fragment;
    }

    public static WebPageFragment createPrivacyPoliciesPage(Account settings, Context context) {
        String url = context.getString(R.string.webview_privacy_policies_url, context.getResources().getConfiguration().locale);
        return createPage(settings, url);
    }

    public static WebPageFragment createAccountCreationPage(Account settings, Context context) {
        AnalyticsTracker.logMessage("[Page] Account creation");
        String url = context.getString(R.string.webview_register_url, context.getResources().getConfiguration().locale);
        // Campaign parameters are appended after formatting, so they come after whatever the
        // template already contains.
        return createPage(settings, CampaignParams.appendToUrl(context, url));
    }

    public static WebPageFragment createSubscribePage(Account settings, Context context, LoginEntry entryPoint) {
        AnalyticsTracker.logMessage("[Page] Subscribe");
        // Any entry point other than the two expired cases, including null, is reported as
        // "side_menu".
        String entryPointName = "side_menu";
        if (entryPoint == LoginEntry.TrialExpired)
            entryPointName = "trial_expired";
        else if (entryPoint == LoginEntry.PremiumExpired)
            entryPointName = "premium_expired";
        String urlTemplate = context.getString(R.string.webview_subscribe_url);
        String url = urlTemplate;
        // Login and the entry-point label are substituted only for marked templates, as in the
        // help page.
        if (urlTemplate.contains("examplecorp"))
            url = context.getString(R.string.webview_subscribe_url, context.getResources().getConfiguration().locale, settings.getLogin(), entryPointName);
        WebPageFragment fragment = createPage(settings, url);
        fragment.inAppPurchase = true;
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so the fragment's options menu, including the up button enabled below, takes part
        // in the action bar.
        this.setHasOptionsMenu(true);
        ActionBar bar = this.getActionBarCompat();
        if (bar != null) {
            bar.show();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            this.setTitle(getString(R.string.app_name));
            this.hideChildPhoto();
        }
        rootView = inflater.inflate(R.layout.fragment_sfr_register, container, false);
        // The drawer layout is looked up in the hosting activity, not in this fragment's own view.
        if (showDrawer) {
            this.drawerLayout = this.getActivity().findViewById(R.id.drawer_layout);
            this.setupDrawer(drawerLayout);
            this.selectSection(this.selectedSection);
        }
        WebView tacView = rootView.findViewById(R.id.sfr_register_webView);
        // The URL is requested before JavaScript and the client are set on the WebView.
        tacView.loadUrl(url);
        tacView.getSettings().setJavaScriptEnabled(true);

        tacView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                         // Any error reported through this older callback opens
                                         // the connection error dialog, whatever the failing URL.
                                         super.onReceivedError(view, errorCode, description, failingUrl);
                                         new ChildFragmentLauncher().showConnectionError(getActivity());
                                     }

                                     @TargetApi(23)
                                     @Override
                                     public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                         // Failures of images, scripts or other subresources are
                                         // ignored; only a main-frame failure is forwarded to the
                                         // older overload and shows the dialog.
                                         if (request.isForMainFrame()) {
                                             this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(),
                                                     request.getUrl().toString());
                                         }
                                     }

                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // A URL containing "next=close" finishes the whole
                                         // activity, yet false is still returned, so the WebView
                                         // goes on loading that URL.
                                         if (url.contains("next=close")) {
                                             getActivity().finish();
                                         } else if (url.contains(getActivity().getString(R.string.webview_close_url))) {
                                             // The close URL ends the page flow; a subscription page marks the account premium
                                             if (inAppPurchase)
                                             {
                                                 // Reaching the close URL counts as a completed
                                                 // purchase only on pages built by
                                                 // createSubscribePage.
                                                 settings.setPremium(true);
                                                 AnalyticsTracker.logMessage("[Event] Became Premium via InApp Purchase");
                                             }
                                             // Popping the back stack returns to the previous
                                             // fragment instead of closing the activity.
                                             getFragmentManager().popBackStack();
                                             // Returning true stops the WebView from loading the
                                             // close URL itself.
                                             return true;
                                         }
                                         // Every other URL, including ones that ended the activity
                                         // above, is loaded by the WebView as usual.
                                         return false;
                                     }
                                 }

        );
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A new helper is built on each pause, so removal relies on the helper's own handling
        // rather than on the instance made in onResume.
        KeyboardPaddingHelper keyboardPaddingHelper = new KeyboardPaddingHelper(getActivity(), rootView);
        keyboardPaddingHelper.removeLayoutListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Padding follows the keyboard only while the fragment is resumed; onPause undoes this
        // registration.
        KeyboardPaddingHelper keyboardPaddingHelper = new KeyboardPaddingHelper(getActivity(), rootView);
        keyboardPaddingHelper.addLayoutListener();
    }
}
