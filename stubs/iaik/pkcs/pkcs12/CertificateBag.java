// Stand-in for the IAIK class of the same name: a certificate bag of a PKCS#12 file.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag {

  private final X509Certificate certificate;
  private final String friendlyName;
  private final byte[] localKeyID;

  public CertificateBag(X509Certificate certificate) {
    this(certificate, null, null);
  }

  public CertificateBag(X509Certificate certificate, String friendlyName, byte[] localKeyID) {
    this.certificate = certificate;
    this.friendlyName = friendlyName;
    this.localKeyID = localKeyID;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  public byte[] getLocalKeyID() {
    return localKeyID;
  }

  /** The certificates of the bags, in bag order; null for no bags. */
  public static X509Certificate[] getCertificates(CertificateBag[] bags) {
    if (bags == null || bags.length == 0)
      return null;
    X509Certificate[] certificates = new X509Certificate[bags.length];
    for (int i = 0; i < bags.length; i++)
      certificates[i] = bags[i].certificate;
    return certificates;
  }
}
