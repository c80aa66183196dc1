package app.permission;

/**
 * Whether the user has granted what a badge element stands for.
 */
public enum UserPermissionStatus {
    GRANTED,
    NOT_GRANTED
}
