// Stand-in for the IAIK trust manager class of the same name: the CRL store of the environment; a
// new one starts empty.
package iaik.apps.trustmanager.crl;

import iaik.apps.trustmanager.api.TrustEnv;

public class CRLManager {

  public CRLManager() {
    TrustEnv.crls.clear();
  }
}
