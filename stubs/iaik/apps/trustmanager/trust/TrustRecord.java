// Stand-in for the IAIK trust manager class of the same name: the trust settings kept for one certificate.
package iaik.apps.trustmanager.trust;

import java.io.Serializable;

public class TrustRecord implements Serializable {

  private final String certificateId;
  private final TrustProperties trustProperties = new TrustProperties();
  private PurposeProperties purposeProperties;

  public TrustRecord(String certificateId) {
    this.certificateId = certificateId;
  }

  public String getCertificateId() {
    return certificateId;
  }

  public TrustProperties getTrustProperties() {
    return trustProperties;
  }

  /** The purposes, or null when none were set: then the certificate's key usage alone counts. */
  public PurposeProperties getPurposeProperties() {
    return purposeProperties;
  }

  public void setPurposeProperties(PurposeProperties purposeProperties) {
    this.purposeProperties = purposeProperties;
  }
}
