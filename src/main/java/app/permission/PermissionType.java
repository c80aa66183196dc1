package app.permission;

/**
 * The kind of permission a PermissionLimit counts. No code names a kind yet, so there are no
 * constants.
 */
public enum PermissionType {
}
