// Stand-in for the IAIK trust manager class of the same name: the time checks are made at; here
// always the local clock.
package iaik.apps.trustmanager.time;

import iaik.x509.X509Certificate;

public class TrustedTime {

  private TrustedTime() {
  }

  /** source and certificate name a time server; the local clock is used instead. */
  public static void init(String source, X509Certificate certificate) {
  }
}
