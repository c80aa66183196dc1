// Stand-in for the trust-badge library's TrustBadgeElementFactory (com.orange.essentials.otb.*, not served here):
// builds badge elements, whose model is the app's own app.trust.TrustBadgeElement. Whether the app uses a group can
// be read from its manifest, and the user's status from this device's permission state.
package com.orange.essentials.otb.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.orange.essentials.otb.model.type.RatingType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.permission.AppUsesPermission;
import app.permission.ElementType;
import app.permission.GroupType;
import app.permission.UserPermissionStatus;
import app.trust.TrustBadgeElement;

public final class TrustBadgeElementFactory {
    private TrustBadgeElementFactory() {
    }

    /**
     * An element whose use the app states. For a group tied to Android permissions the status is GRANTED when the
     * app holds one of them; for any other group it is GRANTED when the app uses it.
     */
    public static TrustBadgeElement createElement(Context context, GroupType group, ElementType type, AppUsesPermission uses) {
        String[] permissions = androidPermissions(group);
        boolean granted = permissions.length == 0 ? uses == AppUsesPermission.TRUE : holdsAny(context, permissions);
        return new TrustBadgeElement(group, type, key(group, "title"), key(group, "text"), uses,
                granted ? UserPermissionStatus.GRANTED : UserPermissionStatus.NOT_GRANTED, 0, 0, false);
    }

    /** An element whose use is read from the app's manifest: TRUE when it asks for one of the group's Android permissions. */
    public static TrustBadgeElement createElement(Context context, GroupType group, ElementType type) {
        return createElement(context, group, type, requestsAny(context, androidPermissions(group))
                ? AppUsesPermission.TRUE : AppUsesPermission.FALSE);
    }

    /** The app's content rating, listed with the usage elements; its description key is the rating's name. */
    public static TrustBadgeElement createRating(Context context, RatingType rating) {
        return new TrustBadgeElement(GroupType.RATING, ElementType.USAGE, key(GroupType.RATING, "title"), rating.name(),
                AppUsesPermission.TRUE, UserPermissionStatus.GRANTED, 0, 0, false);
    }

    private static String key(GroupType group, String part) {
        return "otb_" + group.name().toLowerCase(Locale.ROOT) + "_" + part;
    }

    private static String[] androidPermissions(GroupType group) {
        switch (group) {
            case LOCATION:
                return new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
            case STORAGE:
                return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
            case CONTACTS:
                return new String[] { Manifest.permission.READ_CONTACTS };
            case CAMERA:
                return new String[] { Manifest.permission.CAMERA };
            case SMS:
                return new String[] { Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS };
            default:
                return new String[0];
        }
    }

    private static boolean holdsAny(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) return true;
        }
        return false;
    }

    private static boolean requestsAny(Context context, String[] permissions) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) return false;
            List<String> requested = Arrays.asList(info.requestedPermissions);
            for (String permission : permissions) {
                if (requested.contains(permission)) return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
