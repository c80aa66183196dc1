/*
 * Runs PackageInfoHelper's uid ownership check and InstantAppChecker against the Robolectric
 * application, which is an ordinary installed package.
 */
package app.instant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoHelperTest {

    @Test
    public void packageBelongsToItsOwnUidOnly() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfoHelper helper = new PackageInfoHelper(context);

        assertTrue(helper.isPackageOwnedByUid(Process.myUid(), context.getPackageName()));
        // A neighbouring uid must be refused, so the check has to compare the uid rather than
        // accept any caller.
        assertFalse(helper.isPackageOwnedByUid(Process.myUid() + 1, context.getPackageName()));
    }

    @Test
    public void installedAppIsNoInstantApp() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(InstantAppChecker.isInstantApp(context));
        assertFalse(InstantAppChecker.isInstantApp(context)); // from the cache
    }
}
