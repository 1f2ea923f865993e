// Stand-in for the IAIK class of the same name: one recipient of a PKCS#7 EnvelopedData.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.Name;

import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;

public class RecipientInfo {

  private final RecipientInformation recipient;

  RecipientInfo(RecipientInformation recipient) {
    this.recipient = recipient;
  }

  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    try {
      KeyTransRecipientId id = (KeyTransRecipientId) recipient.getRID();
      return new IssuerAndSerialNumber(new Name(id.getIssuer().getEncoded()), id.getSerialNumber());
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }

  RecipientInformation getRecipientInformation() {
    return recipient;
  }
}
