// Stand-in for the IAIK class of the same name: a certificate's issuer name and serial number.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

public class IssuerAndSerialNumber {

  private final Name issuer;
  private final BigInteger serialNumber;
  private final X509Certificate certificate;

  public IssuerAndSerialNumber(X509Certificate certificate) {
    this.issuer = (Name) certificate.getIssuerDN();
    this.serialNumber = certificate.getSerialNumber();
    this.certificate = certificate;
  }

  public IssuerAndSerialNumber(Name issuer, BigInteger serialNumber) {
    this.issuer = issuer;
    this.serialNumber = serialNumber;
    this.certificate = null;
  }

  public Name getIssuer() {
    return issuer;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  /** The certificate this was made from, or null. */
  X509Certificate getCertificate() {
    return certificate;
  }

  /** True for the certificate with this issuer and serial number. */
  boolean isIssuerOf(java.security.cert.X509Certificate certificate) {
    return serialNumber.equals(certificate.getSerialNumber())
        && issuer.equals(new Name(certificate.getIssuerX500Principal().getEncoded()));
  }
}
