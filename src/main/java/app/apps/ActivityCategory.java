/*
 * Enumerates four activity categories: dinner, sleep, work and other.
 */
package app.apps;

/**
 * Activity categories
 */
public enum ActivityCategory {

    Dinner,
    Sleep,
    Work,
    Other

}
