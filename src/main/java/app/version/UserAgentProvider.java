package app.version;

/**
 * Tells which libraries, at which versions, the application is built with, as one user-agent text.
 */
public interface UserAgentProvider {

    String getUserAgent();
}
