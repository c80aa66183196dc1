/*
 * Sends the store's install-referrer broadcast to the app, then signs up through the tutorial and
 * reads the request body the backend held for that email. From it the tests check which utm_
 * fields the referrer contributed. referrer must run, followed by idle, before signUp, so the
 * receiver has stored the values before the account is created.
 */
package app.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J39: the install campaign's referrer, caught from the store's broadcast, goes with a later sign-up. */
@RunWith(RobolectricTestRunner.class)
public class CampaignJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    /**
     * A null value sends the broadcast without its "referrer" extra, covering a store that reports
     * no campaign.
     */
    private static void referrer(String value) {
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        RuntimeEnvironment.getApplication().sendBroadcast(value == null ? broadcast : broadcast.putExtra("referrer", value));
    }

    private JSONObject signUp(String email) throws Exception {
        app.tutorialPage3();
        app.click(R.id.btn_signup);
        app.type(R.id.email_editText, email);
        app.type(R.id.password1_editText, "Secret456");
        app.type(R.id.password2_editText, "Secret456");
        // Ticks the terms box before the creation button is pressed.
        app.click(R.id.account_creation_cgu_imageView);
        app.click(R.id.fragment_account_creation_button);
        // Gives the JSON body the backend received for the account created with this email.
        return app.held(email);
    }

    @Test
    public void referrerValuesAreSentWithTheSignUp() throws Exception {
        referrer("utm_source=news&utm_medium=email&utm_campaign=spring&utm_term=kids%20time");
        app.idle();
        JSONObject held = signUp("new@example.test");
        assertEquals("news", held.getString("utm_source"));
        assertEquals("email", held.getString("utm_medium"));
        assertEquals("spring", held.getString("utm_campaign"));
        assertEquals("kids time", held.getString("utm_term"));
        // Only keys present in the referrer are sent; utm_content was not given, so it is absent.
        assertFalse(held.has("utm_content"));
    }

    @Test
    public void withoutAReferrerTheSignUpCarriesNoCampaign() throws Exception {
        referrer(null);
        app.idle();
        JSONObject held = signUp("plain@example.test");
        assertTrue(held.has("email"));
        assertFalse(held.toString().contains("utm_"));
    }
}
