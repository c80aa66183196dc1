/*
 * Holds one trust-badge entry: its group and element type, name and description keys, the app
 * permission and user permission status it reflects, two icon ids and whether it can be toggled.
 * All of these arrive through the constructor; permission, status, enabled state and toggability
 * can be changed later through setters. Serializing an instance succeeds only if the referenced
 * permission and enum objects are serializable as well.
 */
package app.trust;

import java.io.Serializable;

import app.permission.AppUsesPermission;
import app.permission.ElementType;
import app.permission.GroupType;
import app.permission.UserPermissionStatus;

public class TrustBadgeElement implements Serializable {

    private AppUsesPermission appPermission;
    private GroupType groupType;
    private ElementType elementType;
    /**
     * Both icon ids are stored; the class does not choose between them.
     */
    private int enabledIconId;
    private int disabledIconId;
    private String descriptionKey;
    private UserPermissionStatus userPermissionStatus;
    private String nameKey;
    /**
     * Not set by the constructor, so it is false until setEnabled is called.
     */
    private boolean enabled;
    private boolean toggable;

    /**
     * The status parameter fills userPermissionStatus, and enabled is left at its default.
     */
    public TrustBadgeElement(GroupType groupType, ElementType elementType, String nameKey, String descriptionKey, AppUsesPermission appPermission, UserPermissionStatus status, int enabledIconId, int disabledIconId, boolean toggable) {
        this.groupType = groupType;
        this.elementType = elementType;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.appPermission = appPermission;
        this.userPermissionStatus = status;
        this.enabledIconId = enabledIconId;
        this.disabledIconId = disabledIconId;
        this.toggable = toggable;
    }

    public AppUsesPermission getAppPermission() {
        return appPermission;
    }

    public void setAppPermission(AppUsesPermission appUsesPermission) {
        this.appPermission = appUsesPermission;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    public int getDisabledIconId() {
        return disabledIconId;
    }

    public ElementType getElementType() {
        return elementType;
    }

    public int getEnabledIconId() {
        return enabledIconId;
    }

    public GroupType getGroupType() {
        return groupType;
    }

    public String getNameKey() {
        return nameKey;
    }

    public UserPermissionStatus getUserPermissionStatus() {
        return userPermissionStatus;
    }

    public void setUserPermissionStatus(UserPermissionStatus userPermissionStatus) {
        this.userPermissionStatus = userPermissionStatus;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isToggable() {
        return toggable;
    }

    public void setToggable(boolean toggable) {
        this.toggable = toggable;
    }

    @Override
    public String toString() {
        // Labels carry an m prefix the field names lack, and the enabled flag is not included.
        return "TrustBadgeElement{" +
                "mAppUsesPermission=" + appPermission +
                ", mGroupType=" + groupType +
                ", mElementType=" + elementType +
                ", mEnabledIconId=" + enabledIconId +
                ", mDisabledIconId=" + disabledIconId +
                ", mDescriptionKey='" + descriptionKey + '\'' +
                ", mUserPermissionStatus=" + userPermissionStatus +
                ", mNameKey='" + nameKey + '\'' +
                ", mToggable=" + toggable +
                '}';
    }
}
