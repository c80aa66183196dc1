package net.jalvovia.connection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;
import okhttp3.internal.Internal;

/**
 * Picks, in order, the connection specs that a TLS socket supports and tells whether another
 * attempt with a later spec is worth making.
 */
public final class ConnectionSpecSelector {

    /**
     * Tried in list order from first to last. Earlier entries are never revisited.
     */
    private final List<ConnectionSpec> connectionSpecs;

    /**
     * Becomes true on the first retryConnection call and stays true. It is passed when configuring
     * every later socket and appears in the failure message.
     */
    private boolean fallback;

    /**
     * Index of the first spec not yet used. It only grows, so each call resumes after the last
     * spec chosen.
     */
    private int nextModeIndex = 0;

    /**
     * Set by the last configure call. It is true only if some later spec still fits that socket.
     */
    private boolean fallbackPossible;

    public ConnectionSpecSelector(List<ConnectionSpec> connectionSpecs) {
        this.connectionSpecs = connectionSpecs;
    }

    /**
     * Returns true if there are any modes that should be tried.
     */
    private boolean hasCompatibleSpec(SSLSocket socket) {
        for (int i = nextModeIndex; i < connectionSpecs.size(); i++) {
            if (connectionSpecs.get(i).isCompatible(socket)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the next connection spec compatible with the given socket and applies it.
     *
     * @param sslSocket the socket to configure.
     * @return the selected connection specification.
     */
    public ConnectionSpec configureSecureSocket(SSLSocket sslSocket) {
        try {
            ConnectionSpec tlsConfiguration = null;
            // Example: specs A, B and C, where the socket supports A and C. The first call picks A
            // and sets the index to 1. The next picks C and sets the index to 3, with
            // fallbackPossible false.
            for (int i = nextModeIndex, size = connectionSpecs.size(); i < size; i++) {
                ConnectionSpec connectionSpec = connectionSpecs.get(i);
                if (connectionSpec.isCompatible(sslSocket)) {
                    tlsConfiguration = connectionSpec;
                    nextModeIndex = i + 1;
                    break;
                }
            }

            // No compatible spec remains. The checked exception escapes unwrapped through
            // sneakyThrow.
            if (tlsConfiguration == null) {
                throw new UnknownServiceException(
                        "Unable to find acceptable protocols. isFallback=" + fallback
                                + ", modes=" + connectionSpecs
                                + ", supported protocols=" + Arrays.toString(sslSocket.getEnabledProtocols()));
            }

            // Checked before the spec is applied, and only against specs after the chosen one.
            fallbackPossible = hasCompatibleSpec(sslSocket);

            Internal.instance.apply(tlsConfiguration, sslSocket, fallback);

            return tlsConfiguration;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reports whether the preceding connection attempt failed in a manner that suggests that a
     * subsequent connection attempt may succeed. Returns true if this selector wants the connection
     * retried, or false if the connection failure is not recoverable.
     */
    public boolean retryConnection(IOException e) {
        // Set before any early return, so even an unrecoverable failure marks later attempts as
        // fallback.
        fallback = true;

        if ( !fallbackPossible) return false;

        // If there was a protocol problem, don't recover.
        if (e instanceof ProtocolException) return false;

        // If the attempt was interrupted, don't recover.
        if (e instanceof InterruptedIOException) {
            return false;
        }

        // Handshake failures with any cause other than a certificate problem fall through and
        // count as retryable.
        if (e instanceof SSLHandshakeException) {
            // A certificate problem will not be fixed by another attempt.
            if (e.getCause() instanceof CertificateException) {
                return false;
            }
        }

        // Both other SSL types extend SSLException, so the final test amounts to any remaining
        // SSLException.
        if (e instanceof SSLPeerUnverifiedException) {
            return false;
        }

        // Any other SSL failure may succeed with another connection spec.
        return e instanceof SSLHandshakeException
                || e instanceof SSLProtocolException
                || e instanceof SSLException;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates as is. The return
        // type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
