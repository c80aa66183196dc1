/*
 * Onboarding stages, stored by name; None is the default.
 */
package app.account;

public enum EnrollStep {
    Landing,
    Tutorial,
    AccountCreation,
    AccountCreated,
    Checklist,
    Congratulation,
    None
}
