// Stand-in for the IAIK class of the same name: an X.509 certificate, parsed by the JDK or built and
// signed here with BouncyCastle. Names come back as iaik Name, RSA keys as iaik RSAPublicKey.
package iaik.x509;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.security.rsa.RSAPublicKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Either wraps a certificate parsed by the JDK, or collects fields through the setters and, in
 * sign, builds a v3 certificate with BouncyCastle, signs it through the IAIK provider and parses
 * the result back. Every getter reads that parsed certificate, so on one filled through the
 * setters they throw NullPointerException until sign has run, whereas the IAIK class returns the
 * values already set.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  /** The parsed certificate; null until it is signed, for one built with the setters. */
  private java.security.cert.X509Certificate cert;

  private BigInteger serialNumber;
  private Name subject, issuer;
  private Date notBefore, notAfter;
  private PublicKey publicKey;
  private final List<V3Extension> extensions = new ArrayList<>();

  /** An empty certificate, to be filled with the setters and signed. */
  public X509Certificate() {
  }

  public X509Certificate(byte[] encoded) throws CertificateException {
    cert = parse(new ByteArrayInputStream(encoded));
  }

  public X509Certificate(InputStream in) throws IOException, CertificateException {
    cert = parse(in);
  }

  private static java.security.cert.X509Certificate parse(InputStream in) throws CertificateException {
    return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
  }

  public void setSerialNumber(BigInteger serialNumber) {
    this.serialNumber = serialNumber;
  }

  public void setSubjectDN(Name subject) {
    this.subject = subject;
  }

  public void setIssuerDN(Name issuer) {
    this.issuer = issuer;
  }

  public void setValidNotBefore(Date notBefore) {
    this.notBefore = notBefore;
  }

  public void setValidNotAfter(Date notAfter) {
    this.notAfter = notAfter;
  }

  public void setPublicKey(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  public void addExtension(V3Extension extension) {
    extensions.add(extension);
  }

  /** Builds the certificate from the values set and signs it with the issuer's key. */
  public void sign(AlgorithmID algorithm, PrivateKey issuerKey) throws CertificateException {
    try {
      IAIK.addAsProvider();
      X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
          X500Name.getInstance(issuer.getEncoded()), serialNumber, notBefore, notAfter,
          X500Name.getInstance(subject.getEncoded()), SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
      for (V3Extension extension : extensions)
        builder.addExtension(extension.toExtension());
      cert = parse(new ByteArrayInputStream(builder.build(
          new JcaContentSignerBuilder(algorithm.getImplementationName()).setProvider("IAIK").build(issuerKey))
          .getEncoded()));
    } catch (CertificateException e) {
      throw e;
    } catch (Exception e) {
      throw new CertificateException("Cannot sign the certificate: " + e.getMessage(), e);
    }
  }

  /** The DER encoding. */
  public byte[] toByteArray() {
    try {
      return cert.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(toByteArray());
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    return cert.getEncoded();
  }

  public PublicKey getPublicKey() {
    PublicKey key = cert.getPublicKey();
    if (key instanceof java.security.interfaces.RSAPublicKey)
      return new RSAPublicKey(((java.security.interfaces.RSAPublicKey) key).getModulus(),
          ((java.security.interfaces.RSAPublicKey) key).getPublicExponent());
    return key;
  }

  public Principal getSubjectDN() {
    return new Name(cert.getSubjectX500Principal().getEncoded());
  }

  public Principal getIssuerDN() {
    return new Name(cert.getIssuerX500Principal().getEncoded());
  }

  public X500Principal getSubjectX500Principal() {
    return cert.getSubjectX500Principal();
  }

  public X500Principal getIssuerX500Principal() {
    return cert.getIssuerX500Principal();
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity();
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity(date);
  }

  public int getVersion() {
    return cert.getVersion();
  }

  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  public Date getNotBefore() {
    return cert.getNotBefore();
  }

  public Date getNotAfter() {
    return cert.getNotAfter();
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert.getTBSCertificate();
  }

  public byte[] getSignature() {
    return cert.getSignature();
  }

  public String getSigAlgName() {
    return cert.getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert.getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert.getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return cert.getKeyUsage();
  }

  public int getBasicConstraints() {
    return cert.getBasicConstraints();
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key, sigProvider);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return cert.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return cert.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return cert.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return cert.getExtensionValue(oid);
  }

  public String toString() {
    return cert == null ? "unsigned certificate" : cert.toString();
  }
}
