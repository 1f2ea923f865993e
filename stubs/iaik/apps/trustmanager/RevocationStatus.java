// Stand-in for the IAIK trust manager class of the same name: a certificate's revocation status.
package iaik.apps.trustmanager;

public class RevocationStatus {

  /** No CRL of the issuer, while the trust settings ask for a check. */
  public static final int UNKNOWN = 0;
  /** A CRL of the issuer is stored and does not list the certificate. */
  public static final int NOT_REVOKED = 1;
  /** No CRL of the issuer, and the trust settings ask for no check. */
  public static final int NOT_CHECKED = 2;
  /** A CRL of the issuer lists the certificate. */
  public static final int REVOKED = 3;

  public int status;

  public RevocationStatus(int status) {
    this.status = status;
  }
}
