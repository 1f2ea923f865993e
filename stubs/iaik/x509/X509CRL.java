// Stand-in for the IAIK class of the same name: an X.509 CRL, parsed by the JDK.
package iaik.x509;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Wraps a CRL parsed by the JDK CertificateFactory and forwards each query to it, turning a parse
 * CertificateException into a CRLException that keeps only the message; it can only read a CRL,
 * whereas the IAIK class can also build and sign one.
 */
public class X509CRL extends java.security.cert.X509CRL {

  private final java.security.cert.X509CRL crl;

  public X509CRL(InputStream in) throws CRLException, IOException {
    try {
      crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
    } catch (CertificateException e) {
      throw new CRLException(e.getMessage());
    }
  }

  public byte[] getEncoded() throws CRLException {
    return crl.getEncoded();
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    crl.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key, sigProvider);
  }

  public int getVersion() {
    return crl.getVersion();
  }

  public Principal getIssuerDN() {
    return crl.getIssuerDN();
  }

  public X500Principal getIssuerX500Principal() {
    return crl.getIssuerX500Principal();
  }

  public Date getThisUpdate() {
    return crl.getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl.getNextUpdate();
  }

  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl.getRevokedCertificate(serialNumber);
  }

  public Set<? extends X509CRLEntry> getRevokedCertificates() {
    return crl.getRevokedCertificates();
  }

  public byte[] getTBSCertList() throws CRLException {
    return crl.getTBSCertList();
  }

  public byte[] getSignature() {
    return crl.getSignature();
  }

  public String getSigAlgName() {
    return crl.getSigAlgName();
  }

  public String getSigAlgOID() {
    return crl.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return crl.getSigAlgParams();
  }

  public boolean isRevoked(Certificate cert) {
    return crl.isRevoked(cert);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return crl.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return crl.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return crl.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return crl.getExtensionValue(oid);
  }

  public String toString() {
    return crl.toString();
  }
}
