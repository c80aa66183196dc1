/*
 * Checks whether a server certificate matches the hostname a connection asked for. verify takes
 * the first peer certificate from the TLS session and passes it to verifyHostname. For IP-literal
 * hosts, verifyHostname compares the host with the certificate's subject alternative names of type
 * 7 exactly, ignoring case. For other hosts, it matches wildcard-aware against type 2 names. Both
 * paths read names through getSubjectAltNames, which drops malformed entries, so a certificate
 * with no usable matching name fails. One shared instance is exposed.
 */
package tls;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import okhttp3.internal.Util;

public final class OkHostnameVerifier implements HostnameVerifier {
  /**
   * The constructor is private, so this is the only instance; the class keeps no state, so the
   * instance can be shared.
   */
  public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();

  private OkHostnameVerifier() {
  }

  /**
   * Type 7 names come first, then type 2 names, in a list sized to hold both exactly.
   */
  public static List<String> allSubjectAltNames(X509Certificate certificate) {
    List<String> altIpaNames = getSubjectAltNames(certificate, 7);
    List<String> altDnsNames = getSubjectAltNames(certificate, 2);
    List<String> result = new ArrayList<>(altIpaNames.size() + altDnsNames.size());
    result.addAll(altIpaNames);
    result.addAll(altDnsNames);
    return result;
  }

  /**
   * Each entry from getSubjectAlternativeNames is a list with an Integer type at index 0 and the
   * name at index 1. Entries shorter than two, with a null type, a null name or another type are
   * skipped. A null collection or a parsing failure gives an empty immutable list, so callers copy
   * rather than add to the result.
   */
  private static List<String> getSubjectAltNames(X509Certificate certificate, int type) {
    List<String> result = new ArrayList<>();
    try {
      Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
      if (subjectAltNames == null) {
        return Collections.emptyList();
      }
      for (Object subjectAltName : subjectAltNames) {
        List<?> entry = (List<?>) subjectAltName;
        if (entry == null || entry.size() < 2) {
          continue;
        }
        Integer altNameType = (Integer) entry.get(0);
        if (altNameType == null) {
          continue;
        }
        if (altNameType == type) {
          String altName = (String) entry.get(1);
          if (altName != null) {
            result.add(altName);
          }
        }
      }
      return result;
    } catch (CertificateParsingException e) {
      return Collections.emptyList();
    }
  }

  /**
   * Only the first peer certificate is checked; a session that throws SSLException while giving
   * its certificates verifies as false.
   */
  @Override public boolean verify(String host, SSLSession session) {
    try {
      Certificate[] certificates = session.getPeerCertificates();
      return verifyHostname(host, (X509Certificate) certificates[0]);
    } catch (SSLException e) {
      return false;
    }
  }

  /**
   * Util.verifyAsIpAddress picks the path: IP-literal hosts go to verifyIpAddresses, and all
   * others go to verifyDnsNames.
   */
  public boolean verifyHostname(String hostname, X509Certificate certificate) {
    return Util.verifyAsIpAddress(hostname)
        ? verifyIpAddresses(hostname, certificate)
        : verifyDnsNames(hostname, certificate);
  }

  /**
   * Needs one type 7 name equal to the address text, ignoring case; no wildcard handling applies
   * here.
   */
  private boolean verifyIpAddresses(String ipAddress, X509Certificate certificate) {
    List<String> altNames = getSubjectAltNames(certificate, 7);
    for (int i = 0, size = altNames.size(); i < size; i++) {
      if (ipAddress.equalsIgnoreCase(altNames.get(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lowercases the host with Locale.US before matching, because matchHostname lowercases only the
   * certificate name; any one matching type 2 name is enough.
   */
  private boolean verifyDnsNames(String dnsName, X509Certificate certificate) {
    dnsName = dnsName.toLowerCase(Locale.US);
    List<String> altNames = getSubjectAltNames(certificate, 2);
    for (String altName : altNames) {
      if (matchHostname(dnsName, altName)) {
        return true;
      }
    }
    return false;
  }

  public boolean matchHostname(String actualName, String validName) {
    if (actualName == null || actualName.length() == 0 || actualName.startsWith(".")
        || actualName.endsWith("..")) {
      // Invalid name
      return false;
    }
    if (validName == null || validName.length() == 0 || validName.startsWith(".")
        || validName.endsWith("..")) {
      // Invalid name
      return false;
    }

    // Ensure they're fully qualified names with a '.' at the end
    if (!actualName.endsWith(".")) {
      // Example: 'example.com' and 'example.com.' both become 'example.com.' and so compare equal.
      actualName += '.';
    }
    if (!validName.endsWith(".")) {
      validName += '.';
    }

    String wildcard = validName.toLowerCase(Locale.US);

    if (!wildcard.contains("*")) {
      // Not a wildcard pattern: exact match
      return actualName.equals(wildcard);
    }

    // Only a single wildcard forming the whole leftmost label is supported
    if (wildcard.startsWith("*.") && wildcard.indexOf('*', 1) == -1) {
      // If the actual name is shorter than the pattern it cannot match
      if (actualName.length() < wildcard.length()) {
        return false;
      }
      // A bare '*' pattern, which became '*.', would otherwise match any single-label host, so it
      // is refused.
      if ("*.".equals(wildcard)) {
        return false;
      }
      // 'parent' is the pattern without its leading '*', e.g. ".example.com."
      final String parent = wildcard.substring(1);
      if (!actualName.endsWith(parent)) {
        return false;
      }

      // The wildcard matches a single label only: the prefix must not contain a '.'
      final int prefixLength = actualName.length() - parent.length();
      if (prefixLength > 0) {
        // Example: pattern '*.example.com.' gives parent '.example.com.'. 'a.example.com.' leaves
        // prefix 'a' with no dot and matches, while 'a.b.example.com.' leaves 'a.b' and fails.
        return actualName.lastIndexOf('.', prefixLength - 1) == -1;
      }
      return true;
    }
    // Patterns such as 'a*.example.com.' or '*.*.example.com.' land here and never match.
    return false;
  }
}
