package app.permission;

/**
 * What a badge element is about. RATING is the app's content rating rather than a permission.
 */
public enum GroupType {
    IDENTITY,
    LOCATION,
    STORAGE,
    CONTACTS,
    IMPROVEMENT_PROGRAM,
    CAMERA,
    SMS,
    BILLING,
    ADVERTISE,
    SOCIAL_INFO,
    RATING
}
