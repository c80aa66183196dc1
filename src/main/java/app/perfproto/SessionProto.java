/*
 * An immutable value holding a session id and its verbosities in the order they were added. The
 * Builder collects both, and build takes a snapshot of them.
 */
package app.perfproto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The message form of a performance session: its id and its verbosities, built through
 * {@link #newBuilder()}.
 */
public final class SessionProto {

    private final String sessionId;
    private final List<SessionVerbosity> sessionVerbosity;

    private SessionProto(String sessionId, List<SessionVerbosity> sessionVerbosity) {
        this.sessionId = sessionId;
        // Copying the builder's list means later additions to the builder leave this message
        // unchanged. Wrapping it makes the list returned by the getter read-only.
        this.sessionVerbosity = Collections.unmodifiableList(new ArrayList<>(sessionVerbosity));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<SessionVerbosity> getSessionVerbosityList() {
        return sessionVerbosity;
    }

    public static final class Builder {
        /**
         * A builder whose id is never set builds a message with an empty id.
         */
        private String sessionId = "";
        private final List<SessionVerbosity> sessionVerbosity = new ArrayList<>();

        private Builder() {
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder addSessionVerbosity(SessionVerbosity verbosity) {
            sessionVerbosity.add(verbosity);
            return this;
        }

        /**
         * The builder can be reused, and each build copies whatever it holds at that moment.
         */
        public SessionProto build() {
            return new SessionProto(sessionId, sessionVerbosity);
        }
    }
}
