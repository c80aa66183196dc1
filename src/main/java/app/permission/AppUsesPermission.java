package app.permission;

/**
 * Whether the app uses what a badge element stands for.
 */
public enum AppUsesPermission {
    TRUE,
    FALSE
}
