// Stand-in for the IAIK trust manager class of the same name: trust and revocation settings of a certificate.
package iaik.apps.trustmanager.trust;

import java.io.Serializable;

public class TrustProperties implements Serializable {

  /** Neither set trusted nor neutral. */
  public static final int UNSET = 0;
  public static final int TRUSTED = 1;
  public static final int NEUTRAL = 2;

  int trust = UNSET;
  boolean alwaysGetLatestRevInfo, revVerification, revVerificationIssuedCerts;

  public void setTrusted() {
    trust = TRUSTED;
  }

  public void setNeutral() {
    trust = NEUTRAL;
  }

  public int getTrust() {
    return trust;
  }

  public void setAlwaysGetLatestRevInfo(boolean value) {
    alwaysGetLatestRevInfo = value;
  }

  public void setRevVerification(boolean value) {
    revVerification = value;
  }

  public void setRevVerificationIssuedCerts(boolean value) {
    revVerificationIssuedCerts = value;
  }

  /** The certificate's own revocation is checked. */
  public boolean getRevVerification() {
    return revVerification;
  }

  /** The revocation of the certificates it issues is checked. */
  public boolean getRevVerificationIssuedCerts() {
    return revVerificationIssuedCerts;
  }
}
