/*
 * Unit tests of the rule model objects under Robolectric: blocking a category, default quotas
 * derived from average use, and the within-limits check of usage against a quota.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void blockingAnIosCategoryBlocksItsAppsButNotElsewhere() {
        // The same steps run for both platforms; isBlocked on the category is true for each, but
        // the block reaches the contained app only on iOS.
        for (Platform platform : new Platform[] {Platform.iOS, Platform.Android}) {
            CategoryApp app = new CategoryApp();
            AppCategory category = new AppCategory();
            category.setPlatform(platform);
            category.setApps(Collections.singletonList(app));
            category.setBlocked(true);
            assertTrue(category.isBlocked());
            assertEquals(platform == Platform.iOS, app.isBlocked());
        }
    }

    @Test
    public void theCoachsDefaultQuotasRoundTheAverageUpToQuarterHours() {
        App app = new App();
        // The averages are in seconds, as the asserted minutes bear out: 2400 is 40 minutes,
        // rounded up to 45, and 600 is 10 minutes, rounded up to 15.
        app.getAverages()[0] = 2400;
        app.getAverages()[1] = 600;
        app.applyDefaultQuotas();
        assertTrue(app.isQuotaEnabled());
        assertEquals(45, app.getQuotas().get(0).getMinutes());
        assertEquals(15, app.getQuotas().get(1).getMinutes());
        assertTrue(app.hasActiveRestriction());

        App quiet = new App();
        // 1800 seconds is exactly 30 minutes, so no rounding happens, and it does not count as a
        // long average.
        quiet.getAverages()[0] = 1800;
        assertFalse(quiet.hasLongAverages());
        assertEquals(30, quiet.buildQuotas().get(0).getMinutes());
    }

    @Test
    public void aboveTheAverageAnAppIsWithinItsLimitsOnlyUpToItsQuota() {
        App app = new App();
        app.setQuotaEnabled(true);
        app.getQuotas().get(0).setMinutes(30);
        // With a 30-minute quota and a 20-minute average, 25 minutes of use is above the average
        // yet within limits, while 40 minutes passes the quota and is not.
        app.getAverages()[0] = 1200;
        app.getUsage()[0] = 1500;
        assertTrue(app.isWithinLimits());
        app.getUsage()[0] = 2400;
        assertFalse(app.isWithinLimits());
    }
}
