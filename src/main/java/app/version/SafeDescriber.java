package app.version;

import kotlin.KotlinVersion;

public final class SafeDescriber {
    // Returns null when the class is not available at runtime.
    public static String describe() {
        // Only NoClassDefFoundError is caught; any other error propagates.
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError ignore) {
            return null;
        }
    }
}
