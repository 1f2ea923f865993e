// Stand-in for the IAIK class of the same name: one signer of a PKCS#7 SignedData.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.Name;

import org.bouncycastle.cms.SignerInformation;

public class SignerInfo {

  private final SignerInformation signer;

  SignerInfo(SignerInformation signer) {
    this.signer = signer;
  }

  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    try {
      return new IssuerAndSerialNumber(new Name(signer.getSID().getIssuer().getEncoded()),
          signer.getSID().getSerialNumber());
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }

  SignerInformation getSignerInformation() {
    return signer;
  }
}
