/*
 * Profile account kinds; only Shared changes how ChildProfile serializes itself.
 */
package app.apps;

public enum AccountType {
    Normal,
    Shared,
    AppKids
}
