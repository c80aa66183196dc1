package tls;

import java.io.UncheckedIOException;
import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The cleaner the platform builds for a trust manager: it rebuilds the chain from the server's
 * certificate up to a trusted root, dropping certificates that are not part of that path.
 */
final class PlatformChainCleaner extends CertificateChainCleaner {
  private final okhttp3.internal.tls.CertificateChainCleaner delegate;

  PlatformChainCleaner(okhttp3.internal.tls.CertificateChainCleaner delegate) {
    this.delegate = delegate;
  }

  /**
   * Throws an {@link UncheckedIOException} around {@link SSLPeerUnverifiedException} when no
   * trusted root signs the chain.
   */
  @Override public List<Certificate> clean(List<Certificate> chain, String hostname) {
    try {
      return delegate.clean(chain, hostname);
    } catch (SSLPeerUnverifiedException e) {
      throw new UncheckedIOException(e);
    }
  }
}
