/*
 * Checks that a device deep link opens the install-link dialog after sign-in, that the dialog
 * shares the download text through a send chooser, and that the dialog does not come back when the
 * family screen is shown again.
 */
package app.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import app.drawer.MyFamilyFragment;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J27: the install link for a new child device, from the add button or a "device" link. */
@RunWith(RobolectricTestRunner.class)
public class InstallLinkJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void deviceLinkOpensItOnceAfterLogin() {
        // The manifest must route a browsable VIEW intent with this scheme and host to
        // RemoteMainActivity; the assert checks that resolution before the link is launched.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("guardianhub-app://device"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(RemoteMainActivity.class.getName(), app.activity.getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // The link arrives before sign-in, so the dialog has to wait until login completes.
        app.launch(link);
        app.signIn();
        app.dialog(InstallLinkDialog.class);
        app.click(R.id.dialog_send_install_main_button);
        // The started intent is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent send = app.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Install the child app on your child's device from this link: http://localhost:18080/web/download",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Protect your child's device", send.getStringExtra(Intent.EXTRA_SUBJECT));
        app.click(R.id.dialog_send_install_close_button);
        // With a premium plan and no dialog up, going to About and back to the dashboard shows the
        // family screen again; the empty dialog list shows the link was acted on only once.
        app.account().setPremium(true);
        app.dismissDialogs();
        app.drawer(R.id.drawer_about_link);
        app.drawer(R.id.drawer_dashboard_percentRelativeLayout);
        app.screen(MyFamilyFragment.class);
        assertTrue(app.dialogs().isEmpty());
    }
}
