// Stand-in for the IAIK trust manager class of the same name: the certificate store of the
// environment; a new one starts empty.
package iaik.apps.trustmanager.cert;

import iaik.apps.trustmanager.api.TrustEnv;

public class CertStore {

  public CertStore() {
    TrustEnv.certificates.clear();
  }
}
