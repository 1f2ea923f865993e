// Stand-in for the IAIK trust manager class of the same name: the trust records of the environment;
// a new one starts empty.
package iaik.apps.trustmanager.trust;

import iaik.apps.trustmanager.api.TrustEnv;
import iaik.x509.X509Certificate;

public class TrustStore {

  public TrustStore() {
    TrustEnv.records.clear();
  }

  /** The certificate's record, or a new empty one that putTrustRecord stores. */
  public static TrustRecord getTrustRecord(X509Certificate certificate) {
    TrustRecord record = TrustEnv.records.get(TrustEnv.id(certificate));
    return record != null ? record : new TrustRecord(TrustEnv.id(certificate));
  }
}
