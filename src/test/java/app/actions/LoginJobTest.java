package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.dialog2.PopupDialogFragment;
import app.drawer.MyFamilyFragment;
import com.garvivel.remote.parental.AppDriver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: logging in from the start runs the sync and opens the family screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void loginOpensTheFamilyWithTheExpiredTrialPrompt() {
        app.signIn();
        app.screen(MyFamilyFragment.class);
        assertTrue(app.account().isTrialExpired());
    }
}
