/*
 * Anything with a display name, such as apps and contacts.
 */
package app.device;

public interface Named {
    String getName();
}
