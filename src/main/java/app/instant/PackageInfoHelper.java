/*
 * Thin wrapper over the held context's PackageManager. Each query method forwards its arguments
 * and lets NameNotFoundException propagate. isPackageOwnedByUid checks package ownership through
 * AppOpsManager on KitKat and later, and on older versions by scanning the packages that the
 * PackageManager lists for the uid.
 */
package app.instant;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import com.google.android.gms.common.util.PlatformVersion;

/** Helper class to query for {@link android.content.pm.PackageManager} information. */
public class PackageInfoHelper {
    protected final Context context;

    public PackageInfoHelper(Context context) {
        this.context = context;
    }

    @ResultIgnorabilityUnspecified
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /** Returns a short, localized label for an application. */
    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Looks up ApplicationInfo with flags 0, then asks for its label. An unknown package
        // throws before the label step.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    @ResultIgnorabilityUnspecified
    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    @ResultIgnorabilityUnspecified
    public int checkPermission(String permissionName, String packageName) {
        return context.getPackageManager().checkPermission(permissionName, packageName);
    }

    /**
     * Returns true if a given package is owned by a given UID; false otherwise.
     */
    @TargetApi(19)
    public final boolean isPackageOwnedByUid(int uid, String packageName) {
        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOps == null) {
                    // A missing service raises NullPointerException, which the SecurityException
                    // catch below does not handle, so it reaches the caller.
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                }
                // checkPackage returns normally when uid owns packageName and throws
                // SecurityException otherwise, which maps to false.
                appOps.checkPackage(uid, packageName);
                return true;
            } catch (SecurityException ignore) {
                return false;
            }
        }
        // On earlier implementations, manually check the package.
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        // A null name or a null package array gives false. For example, a uid listing packages a
        // and b, checked with packageName b, returns true at index 1.
        if (packageName != null && packages != null) {
            for (int i = 0; i < packages.length; i++) {
                if (packageName.equals(packages[i])) {
                    return true;
                }
            }
        }
        return false;
    }
}
