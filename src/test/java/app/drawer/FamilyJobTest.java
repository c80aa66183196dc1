/*
 * Robolectric tests of the family screen's navigation and prompts: the toolbar's Up button opening
 * the drawer or returning from a child page to the list, the iOS-only overlay on a child page, and
 * the photo reminder. Robolectric draws no frames, so moves that slide the drawer or pager are
 * followed by settleDrawer, which steps their scrolling by hand. The drawer field, found in setUp,
 * is what both helpers and the assertions query.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import app.account.AccountPrefs;
import app.dialog2.LifeplanDialog;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import android.os.Looper;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11 the family overview and J28 the reminder to add the children's photos. */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobTest {
    @Rule
    public final AppDriver app = new AppDriver();
    /**
     * Looked up once per test, after sign-in.
     */
    private DrawerLayout drawer;

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
        drawer = app.activity.findViewById(R.id.drawer_layout);
    }

    /** The toolbar's Up/menu button, as the user taps it; the drawer's slide then runs to its end. */
    private void tapUp() {
        // Clicks the first ImageButton among the toolbar's direct children, and fails if there is
        // none.
        ViewGroup toolbar = app.view(R.id.application_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                app.click(toolbar.getChildAt(i));
                settleDrawer();
                return;
            }
        }
        throw new AssertionError("no Up button");
    }

    /** Robolectric draws no frames, so the drawer's and pager's slides are stepped as drawing would step them. */
    private void settleDrawer() {
        ViewPager pager = app.activity.findViewById(R.id.my_family_pager);
        // Sixty steps of 20 ms advance the main looper's clock by 1.2 seconds; each step first
        // calls computeScroll on the drawer and, when one exists, on the pager.
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            // The current screen may have no pager, for example Settings, in which case only the
            // drawer is stepped.
            if (pager != null) {
                pager.computeScroll();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Runs any work the finished slides posted.
        app.idle();
    }

    @Test
    public void upOpensTheDrawerOnTheListAndReturnsToItFromAChildPage() {
        ViewPager pager = app.view(R.id.my_family_pager);

        // On the list, Up opens the drawer and a second Up closes it.
        tapUp();
        app.screen(MyFamilyFragment.class);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        tapUp();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        // Header tab of the next child, then Up back to the list; the add button there.
        app.clickText("Lena");
        // Tapping Lena moves the pager to page 1, and the right header container then advances it
        // to page 2, Tom's page.
        assertEquals(1, pager.getCurrentItem());
        app.click(R.id.my_family_header_right_container);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(app.shows("Tom"));
        // From a child page, Up returns the pager to page 0, the list, and leaves the drawer
        // closed.
        tapUp();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        app.click(R.id.multiple_actions);
        // The add button then raises popup 13.
        assertEquals(13, app.popup());
    }

    @Test
    public void iosOnlyChildPageShowsItsOverlayUntilDismissed() {
        // Tom's page shows the iOS-only overlay until its button is pressed; the account then
        // records the overlay as viewed.
        app.clickText("Tom");
        settleDrawer();
        String title = app.activity.getString(R.string.layout_ios_apps_title);
        assertTrue(app.shows(title));
        app.click(R.id.overlay_ios_only_button);
        assertFalse(app.shows(title));
        assertTrue(app.account().isChildIosOnlyAlertViewed());
        tapUp();
        // On returning to Tom's page, the overlay stays hidden.
        app.clickText("Tom");
        settleDrawer();
        assertFalse(app.shows(title));
    }

    @Test
    public void pictureReminderAfterTenDaysScrollsToTheFirstChildWithoutPhoto() throws Exception {
        // firstLoginDate is private, so reflection sets it to eleven days ago, past the ten days
        // the test name gives.
        Field first = AccountPrefs.class.getDeclaredField("firstLoginDate");
        first.setAccessible(true);
        first.set(app.account(), new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(11)));

        // The prompts run when the family screen is shown again: the drawer's Settings, then back.
        tapUp();
        app.click(R.id.drawer_settings_linearLayout);
        settleDrawer();
        app.back();
        app.screen(MyFamilyFragment.class);
        // The reminder's right button closes it, moves the pager to page 1, the first child
        // without a photo, and clears the need for another reminder.
        LifeplanDialog reminder = app.dialog(LifeplanDialog.class);
        app.click(R.id.dialog_right_button);
        assertTrue(app.dialogs().isEmpty());
        assertEquals(1, app.<ViewPager>view(R.id.my_family_pager).getCurrentItem());
        assertFalse(app.account().needsFirstLoginReminder());
    }
}
