/*
 * Checks that each help, forum, store-listing and legal link in the app loads the expected address
 * into its web view, driven through the AppDriver rule. Each test signs in or reaches sign-up from
 * the tutorial, taps a drawer item, About link or text link, then compares app.webUrl() with WEB
 * plus the page and its query. The last test takes the WebViewClient from the Robolectric shadow
 * and calls its callbacks directly. It shows that only a failure of the page itself raises the
 * connection popup, and that a next=close link finishes the activity.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J35: help, forum, other apps, privacy, terms and notice pages, from the side menu, About and sign-up. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesJobTest {
    /**
     * Every expected URL is this base plus a path, and the asserts compare whole strings, so a
     * change of host, port or path in the app fails every check here.
     */
    private static final String WEB = "http://localhost:18080/web/";
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void sideMenuAndAboutOpenTheirPages() {
        app.signInWithValidPlan();
        app.drawer(R.id.drawer_assistance_link);
        app.screen(WebPageFragment.class);
        // The assistance page carries language, login and site, and the account's software token
        // is read back from app.account() at run time rather than fixed in the test.
        assertEquals(WEB + "assistance?lang=en_US&login=parent@example.test&token="
                + app.account().getSoftwareToken() + "&site=examplecorp", app.webUrl());
        app.drawer(R.id.drawer_forum_link);
        assertEquals(WEB + "forum", app.webUrl());
        app.drawer(R.id.drawer_other_apps_link);
        assertEquals(WEB + "other_apps", app.webUrl());
        app.drawer(R.id.drawer_privacy_link);
        assertEquals(WEB + "privacy_policies?lang=en_US", app.webUrl());
        app.drawer(R.id.drawer_about_link);
        app.click(R.id.fragment_about_app_cgu_link);
        assertEquals(WEB + "cgu?lang=en_US&site=examplecorp", app.webUrl());
        // Returns from the terms page to About so its privacy link can be tapped next.
        app.back();
        app.click(R.id.fragment_about_app_privacy_link);
        assertEquals(WEB + "privacy_policies?lang=en_US", app.webUrl());
    }

    @Test
    public void signUpLinksOpenTermsPrivacyAndNotice() {
        app.tutorialPage3();
        app.click(R.id.btn_signup);
        app.clickText("terms of use");
        assertEquals(WEB + "cgu?lang=en_US&site=examplecorp", app.webUrl());
        app.back();
        app.clickText("the privacy policy");
        assertEquals(WEB + "privacy_policies?lang=en_US", app.webUrl());
        app.back();
        app.clickText("notice to parents");
        assertEquals(WEB + "notice_to_parents", app.webUrl());
    }

    @Test
    public void aPageThatFailsShowsTheConnectionPopupAndNextCloseLeaves() {
        app.signInWithValidPlan();
        app.drawer(R.id.drawer_forum_link);
        WebView page = app.view(R.id.sfr_register_webView);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // a missing icon of the page is no failed page
        client.onReceivedError(page, (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {android.webkit.WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : android.net.Uri.parse(WEB + "favicon.ico")),
                new android.webkit.WebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return WebViewClient.ERROR_FILE_NOT_FOUND;
                    }

                    @Override
                    public CharSequence getDescription() {
                        return "not found";
                    }
                });
        // Runs posted work so that any dialog the client would raise already exists when the
        // empty-list check runs.
        app.idle();
        assertTrue(app.dialogs().isEmpty());
        // The older four-argument callback carries no request, so it stands for a failure of the
        // page itself; a host lookup error must bring up the "No connection" popup.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no network", WEB + "forum");
        app.idle();
        assertTrue(app.shows("No connection"));
        app.dismissDialogs();
        // Ordinary navigation inside the forum returns false, leaving the WebView to load it.
        assertTrue(!client.shouldOverrideUrlLoading(page, WEB + "forum?page=2"));
        // A next=close query makes the client finish the activity instead of loading; the return
        // value is not checked.
        client.shouldOverrideUrlLoading(page, WEB + "forum?next=close");
        assertTrue(app.activity.isFinishing());
    }
}
