package app.api;

/**
 * How this app names itself in the feedback it sends.
 */
public class AppIdentity {
    public static String getCallback() {
        return "com.garvivel.remote.parental";
    }
}
