/*
 * Checks OkHostnameVerifier and CertificateChainCleaner against a root certificate and a leaf it
 * signed. Host names match the leaf's subject alternative names regardless of case. A wildcard
 * stands for exactly one whole leftmost label. IP addresses must match exactly. The cleaner
 * rebuilds a chain from the leaf up to a certificate the trust manager trusts, and rejects the
 * chain when none is reached.
 */
package tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class TlsTest {
  /** A CA, valid for 100 years. */
  private static final String ROOT =
      "-----BEGIN CERTIFICATE-----\n"
      + "MIIBjzCCATWgAwIBAgIUVtnsZj7gJuIjmJFd7HmdqQzU7AYwCgYIKoZIzj0EAwIw\n"
      + "FDESMBAGA1UEAwwJVGVzdCBSb290MCAXDTI2MTIxNjA0Mzg0OVoYDzIxMjYxMTIy\n"
      + "MDQzODQ5WjAUMRIwEAYDVQQDDAlUZXN0IFJvb3QwWTATBgcqhkjOPQIBBggqhkjO\n"
      + "PQMBBwNCAAS+b+GrQkgamyLtw91ruukBVVuLPklua7yy5+5I61fkBN6rnn3so+F7\n"
      + "FX0PUo35zA0FehwH94mTqUlPOJBaUAM6o2MwYTAdBgNVHQ4EFgQUXxYygPMjQUFU\n"
      + "aknKBrpXskEP5FowHwYDVR0jBBgwFoAUXxYygPMjQUFUaknKBrpXskEP5FowDwYD\n"
      + "VR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAgQwCgYIKoZIzj0EAwIDSAAwRQIg\n"
      + "GLCSCnbtxqAtKpO7Hr0j6B7/2tv/335gSPbk5HL6u10CIQCGKNAOCq/iX1oOLQ41\n"
      + "FAEHWOozMSKlA5wIRplgkfmnsA==\n"
      + "-----END CERTIFICATE-----\n";
  /** Signed by ROOT; names *.example.com, www.example.org and 10.0.0.1. */
  private static final String LEAF =
      "-----BEGIN CERTIFICATE-----\n"
      + "MIIBpTCCAUugAwIBAgIUed5aYZeC7rpDrrKNZf0Mbo08wygwCgYIKoZIzj0EAwIw\n"
      + "FDESMBAGA1UEAwwJVGVzdCBSb290MCAXDTI2MTIxNjA0Mzg0OVoYDzIxMjYxMTIy\n"
      + "MDQzODQ5WjAPMQ0wCwYDVQQDDARsZWFmMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcD\n"
      + "QgAEwHZrV40yxzAoCdjg1FW6F2ly29OwnlkdYV+1TWHLyTcPxhtdfCEBRaaTOLF4\n"
      + "A1PEJ5MagBLi9Xa0JGtmTEEneaN+MHwwLwYDVR0RBCgwJoINKi5leGFtcGxlLmNv\n"
      + "bYIPd3d3LmV4YW1wbGUub3JnhwQKAAABMAkGA1UdEwQCMAAwHQYDVR0OBBYEFDl+\n"
      + "BbdH0JhWFEJHq+JDmRSU4vIXMB8GA1UdIwQYMBaAFF8WMoDzI0FBVGpJyga6V7JB\n"
      + "D+RaMAoGCCqGSM49BAMCA0gAMEUCIHnrEyqjrt4e4LbGEMwNllKxa519uVL6Rn+Q\n"
      + "SPusKmKwAiEA0VwaUl8chlt1WPNilbBqATcutareo8XoZkvgFUvodAc=\n"
      + "-----END CERTIFICATE-----\n";

  @Test public void hostNameIsVerifiedAgainstTheCertificatesNames() throws Exception {
    X509Certificate leaf = certificate(LEAF);
    OkHostnameVerifier verifier = OkHostnameVerifier.INSTANCE;

    // *.example.com covers api.example.com.
    assertTrue(verifier.verifyHostname("api.example.com", leaf));
    assertTrue(verifier.verifyHostname("WWW.Example.ORG", leaf));
    assertTrue(verifier.verifyHostname("10.0.0.1", leaf));
    // An IP address matches only the same address.
    assertFalse(verifier.verifyHostname("10.0.0.2", leaf));
    // The wildcard needs exactly one label in its place: none (example.com) and two
    // (a.b.example.com) both fail.
    assertFalse(verifier.verifyHostname("example.com", leaf));
    assertFalse(verifier.verifyHostname("a.b.example.com", leaf));
    assertFalse(verifier.verifyHostname("leaf", leaf));
    // The IP addresses are listed before the DNS names.
    assertEquals(Arrays.asList("10.0.0.1", "*.example.com", "www.example.org"),
        OkHostnameVerifier.allSubjectAltNames(leaf));
  }

  @Test public void wildcardsCoverOneWholeLeftmostLabel() {
    OkHostnameVerifier verifier = OkHostnameVerifier.INSTANCE;

    // A trailing dot on the host is ignored, so the absolute name matches.
    assertTrue(verifier.matchHostname("example.com.", "example.com"));
    // A wildcard inside a label (w*) matches nothing.
    assertFalse(verifier.matchHostname("a.example.com", "w*.example.com"));
    // A pattern with nothing after "*." matches no host.
    assertFalse(verifier.matchHostname("com", "*."));
    assertFalse(verifier.matchHostname(".example.com", "example.com"));
    // A null pattern gives false rather than an exception.
    assertFalse(verifier.matchHostname("example.com", null));
  }

  @Test public void chainIsCleanedUpToTheTrustedRoot() throws Exception {
    X509Certificate root = certificate(ROOT);
    X509Certificate leaf = certificate(LEAF);
    CertificateChainCleaner cleaner = CertificateChainCleaner.get(trusting(root));

    // The duplicate leaf is dropped, and the chain ends at the root, taken from the trust manager
    // although it was not in the input.
    List<Certificate> cleaned = cleaner.clean(Arrays.asList(leaf, leaf), "api.example.com");

    assertEquals(Arrays.asList(leaf, root), cleaned);
  }

  @Test public void chainWithoutTrustedRootIsRejected() throws Exception {
    X509Certificate leaf = certificate(LEAF);
    // Trusting the leaf itself is not enough here: its issuer is not trusted, so no trusted end is
    // found.
    CertificateChainCleaner cleaner = CertificateChainCleaner.get(trusting(leaf));
    try {
      cleaner.clean(Arrays.<Certificate>asList(leaf), "api.example.com");
      fail();
    } catch (UncheckedIOException expected) {
      // clean reports the SSLPeerUnverifiedException wrapped in an unchecked exception.
      assertTrue(expected.getCause() instanceof SSLPeerUnverifiedException);
    }
  }

  /**
   * Parses a PEM string with the JDK's X.509 factory; PEM text is plain ASCII.
   */
  private static X509Certificate certificate(String pem) throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
  }

  /**
   * Builds an empty key store with the one certificate as its only trusted entry, and takes the
   * first trust manager of a factory with the default algorithm built from it.
   */
  private static X509TrustManager trusting(X509Certificate certificate) throws Exception {
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    keyStore.load(null, null);
    keyStore.setCertificateEntry("trusted", certificate);
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(keyStore);
    return (X509TrustManager) factory.getTrustManagers()[0];
  }
}
