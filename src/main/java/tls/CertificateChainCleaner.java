/*
 * Abstract chain cleaner whose get wraps the cleaner that OkHttp's current Platform builds for a
 * trust manager in a PlatformChainCleaner; subclasses implement clean.
 */
package tls;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.Platform;

public abstract class CertificateChainCleaner {
  public static CertificateChainCleaner get(X509TrustManager trustManager) {
    return new PlatformChainCleaner(Platform.get().buildCertificateChainCleaner(trustManager));
  }

  public abstract List<Certificate> clean(List<Certificate> chain, String hostname);
}
