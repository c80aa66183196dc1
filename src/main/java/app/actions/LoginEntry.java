/*
 * Declares three constant values with no fields or behaviour.
 */
package app.actions;

public enum LoginEntry {
    TrialExpired,
    PremiumExpired,
    SideMenu
}
