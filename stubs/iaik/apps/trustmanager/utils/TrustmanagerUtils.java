// Stand-in for the IAIK trust manager class of the same name: certificate kinds.
package iaik.apps.trustmanager.utils;

import iaik.apps.trustmanager.TransientTmException;
import iaik.x509.X509Certificate;

public class TrustmanagerUtils {

  private TrustmanagerUtils() {
  }

  /** A CA: its basic constraints say so. */
  public static boolean isCA(X509Certificate certificate) throws TransientTmException {
    return certificate.getBasicConstraints() != -1;
  }

  /** A root: self-issued and signed with its own key. */
  public static boolean isRootCA(X509Certificate certificate) throws TransientTmException {
    if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
      return false;
    try {
      certificate.verify(certificate.getPublicKey());
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
