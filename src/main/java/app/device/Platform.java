/*
 * Platforms an app can belong to, which steer icon choice and JSON fields.
 */
package app.device;

public enum Platform {
    Android,
    iOS,
    Windows,
    OSX,
    Internet,
    SMS,
    Phone,
    Store;

};
