/*
 * Grouping modes; NONE and NOT_SET turn off the app average checks.
 */
package app.device;

public enum Grouping {
    GENDER,
    AGE,
    NONE,
    NOT_SET;
}
