/*
 * Checks ConnectionSpecSelector's TLS fallback. configureSecureSocket returns the first spec in
 * its list that the socket can use. retryConnection says whether a failed handshake may move on to
 * a later spec. Once no spec is left, configuring throws UnknownServiceException, and its message
 * shows the fallback state. Certificate failures and plain IOExceptions are not retried even when
 * a later spec remains.
 */
package net.jalvovia.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.junit.Test;

public class ConnectionSpecSelectorTest {
  static {
    new OkHttpClient(); // sets okhttp's Internal.instance, which applies the specs
  }

  /**
   * MODERN_TLS's settings limited to TLS 1.2, a later spec that a default JDK socket can still
   * use.
   */
  private static final ConnectionSpec TLS_1_2 =
      new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build();

  @Test public void fallsBackToTheNextCompatibleSpec() throws Exception {
    ConnectionSpecSelector selector = new ConnectionSpecSelector(
        // okhttp 3.12's COMPATIBLE_TLS is TLS 1.0 only, which the JDK's sockets no longer enable
        Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, TLS_1_2));
    SSLSocket socket = newSocket();

    // The first attempt takes the head of the list. A ProtocolException gives false, while a
    // handshake failure gives true because specs remain after MODERN_TLS.
    assertEquals(ConnectionSpec.MODERN_TLS, selector.configureSecureSocket(socket));
    assertFalse(selector.retryConnection(new ProtocolException()));
    assertTrue(selector.retryConnection(new SSLHandshakeException("closed")));

    // On the retry COMPATIBLE_TLS is passed over, for the reason in the comment above, and the
    // selector lands on TLS_1_2.
    assertEquals(TLS_1_2, selector.configureSecureSocket(newSocket()));
    // nothing is left after the last spec
    assertFalse(selector.retryConnection(new SSLHandshakeException("closed")));
    try {
      selector.configureSecureSocket(newSocket());
      fail();
    } catch (UnknownServiceException expected) {
      // The message carries the selector's fallback flag, which is set by the earlier retry.
      assertTrue(expected.getMessage().contains("isFallback=true"));
    }
  }

  @Test public void certificateProblemsAreNotRetried() throws Exception {
    ConnectionSpecSelector selector = new ConnectionSpecSelector(
        Arrays.asList(ConnectionSpec.MODERN_TLS, TLS_1_2));
    // Configuring once makes MODERN_TLS current with TLS_1_2 still left, so the two false results
    // below come from the kind of exception alone.
    selector.configureSecureSocket(newSocket());

    SSLHandshakeException badCertificate = new SSLHandshakeException("bad certificate");
    // The CertificateException cause marks this handshake failure as a certificate problem rather
    // than a protocol mismatch.
    badCertificate.initCause(new CertificateException());
    assertFalse(selector.retryConnection(badCertificate));
    assertFalse(selector.retryConnection(new IOException()));
  }

  /**
   * Each attempt gets a fresh, unconnected socket from the JDK's default SSL context.
   */
  private static SSLSocket newSocket() throws Exception {
    return (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket();
  }
}
