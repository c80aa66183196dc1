package app.permission;

/**
 * The part of the badge an element is listed in: the main permissions, the other permissions, or
 * how the app uses data.
 */
public enum ElementType {
    MAIN,
    OTHERS,
    USAGE
}
