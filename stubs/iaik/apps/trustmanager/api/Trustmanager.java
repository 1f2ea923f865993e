// Stand-in for the IAIK trust manager class of the same name: the trust manager of the environment.
package iaik.apps.trustmanager.api;

import iaik.apps.trustmanager.TransientTmException;
import iaik.apps.trustmanager.TrustmanagerAPI;
import iaik.apps.trustmanager.trust.TrustProperties;
import iaik.apps.trustmanager.trust.TrustRecord;
import iaik.x509.X509Certificate;

import java.io.IOException;

public class Trustmanager {

  /** The certificate's own record says trusted. */
  public static final int TRUSTED = 1;
  /** Its own record says neutral, and no trusted chain reaches it. */
  public static final int NEUTRAL = 2;
  /** It is trusted through its chain to a trusted certificate. */
  public static final int TRUSTED_BY_CHAIN = 3;
  public static final int UNTRUSTED = 0;

  public Trustmanager() {
  }

  /** CRLs are kept in the environment; nothing is to be started. */
  public static void initCRLManager() {
  }

  public static synchronized void putCertificate(X509Certificate certificate) {
    TrustEnv.certificates.put(TrustEnv.id(certificate), certificate);
    TrustEnv.setModified();
  }

  public static synchronized void putTrustRecord(TrustRecord record) {
    TrustEnv.records.put(record.getCertificateId(), record);
    TrustEnv.setModified();
  }

  public static int getTrustStatus(X509Certificate certificate) throws TransientTmException {
    TrustRecord record = TrustEnv.records.get(TrustEnv.id(certificate));
    if (record != null && record.getTrustProperties().getTrust() == TrustProperties.TRUSTED)
      return TRUSTED;
    if (new TrustmanagerAPI().isTrusted(certificate))
      return TRUSTED_BY_CHAIN;
    return record != null && record.getTrustProperties().getTrust() == TrustProperties.NEUTRAL
        ? NEUTRAL : UNTRUSTED;
  }

  public static void store() throws IOException {
    TrustEnv.store();
  }
}
