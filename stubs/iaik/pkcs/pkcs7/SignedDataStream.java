// Stand-in for the IAIK class of the same name: a PKCS#7 SignedData, made and checked with
// BouncyCastle's CMS. Signatures with an iaik RSA private key go through its crypt().
package iaik.pkcs.pkcs7;

import iaik.pkcs.PKCSException;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class SignedDataStream {

  /** The content travels inside the SignedData. */
  public static final int IMPLICIT = 1;
  /** The content stays outside (a detached signature). */
  public static final int EXPLICIT = 2;

  protected int mode;
  /** The content as given, or as found in a parsed SignedData. */
  protected InputStream content;
  /** What has been read through getInputStream, for explicit signing and checking. */
  private final ByteArrayOutputStream passed = new ByteArrayOutputStream();
  /** The encoding to check, for a parsed SignedData. */
  protected byte[] encoded;
  private CMSSignedData parsed;
  private X509Certificate[] certificates = new X509Certificate[0];
  private final List<PrivateKey> keys = new ArrayList<>();
  private final List<IssuerAndSerialNumber> signers = new ArrayList<>();

  protected SignedDataStream() {
  }

  /** A SignedData to make, over the content, in mode IMPLICIT or EXPLICIT. */
  public SignedDataStream(InputStream content, int mode) throws IOException {
    if (content == null)
      throw new IOException("No content");
    this.content = content;
    this.mode = mode;
  }

  /** Reads a SignedData; its content, if any, comes through getInputStream. */
  protected void parse(byte[] encoded) throws IOException {
    try {
      this.encoded = encoded;
      parsed = new CMSSignedData(encoded);
      List<X509Certificate> found = new ArrayList<>();
      for (X509CertificateHolder holder : parsed.getCertificates().getMatches(null))
        found.add(new X509Certificate(holder.getEncoded()));
      certificates = found.toArray(new X509Certificate[0]);
      mode = parsed.getSignedContent() == null ? EXPLICIT : IMPLICIT;
      if (mode == IMPLICIT)
        content = new ByteArrayInputStream((byte[]) parsed.getSignedContent().getContent());
    } catch (Exception e) {
      throw new IOException("Not a PKCS#7 SignedData: " + e.getMessage());
    }
  }

  public int getMode() {
    return mode;
  }

  /** The content; what is read here is what an explicit signature covers. */
  public InputStream getInputStream() {
    return new FilterInputStream(content) {
      public int read() throws IOException {
        int b = super.read();
        if (b >= 0)
          passed.write(b);
        return b;
      }

      public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        if (n > 0)
          passed.write(buffer, offset, n);
        return n;
      }
    };
  }

  public void setCertificates(X509Certificate[] certificates) {
    this.certificates = certificates;
  }

  public X509Certificate[] getCertificates() {
    return certificates;
  }

  /** Adds a signer (SHA-1 with RSA) named by the issuer and serial number of its certificate. */
  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer)
      throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {
    if (!(key instanceof java.security.interfaces.RSAPrivateKey))
      throw new InvalidKeyException("Not an RSA private key");
    keys.add(key);
    signers.add(signer);
  }

  private X509Certificate certificateOf(IssuerAndSerialNumber signer) {
    if (signer.getCertificate() != null)
      return signer.getCertificate();
    for (X509Certificate certificate : certificates)
      if (signer.isIssuerOf(certificate))
        return certificate;
    return null;
  }

  /** The encoded SignedData. */
  public byte[] toByteArray() throws PKCSException, IOException {
    if (parsed != null)
      return encoded;
    try {
      IAIK.addAsProvider();
      byte[] data = mode == IMPLICIT ? content.readAllBytes() : passed.toByteArray();
      CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
      for (int i = 0; i < keys.size(); i++) {
        X509Certificate certificate = certificateOf(signers.get(i));
        if (certificate == null)
          throw new PKCSException("No certificate for signer " + i);
        generator.addSignerInfoGenerator(
            new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(
                new JcaContentSignerBuilder("SHA1withRSA").setProvider("IAIK").build(keys.get(i)), certificate));
      }
      generator.addCertificates(new JcaCertStore(Arrays.asList(certificates)));
      return generator.generate(new CMSProcessableByteArray(data), mode == IMPLICIT).getEncoded();
    } catch (PKCSException | IOException e) {
      throw e;
    } catch (Exception e) {
      throw new PKCSException("Cannot make the SignedData: " + e.getMessage());
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    try {
      out.write(toByteArray());
    } catch (PKCSException e) {
      throw new IOException(e.getMessage());
    }
  }

  /** The signers, in the order of the SignedData. */
  public SignerInfo[] getSignerInfos() {
    if (parsed == null)
      return new SignerInfo[0];
    List<SignerInfo> infos = new ArrayList<>();
    for (SignerInformation signer : signed().getSignerInfos())
      infos.add(new SignerInfo(signer));
    return infos.toArray(new SignerInfo[0]);
  }

  /** The parsed SignedData, with the content read for a detached signature. */
  private CMSSignedData signed() {
    if (mode == IMPLICIT)
      return parsed;
    try {
      return new CMSSignedData(new CMSProcessableByteArray(passed.toByteArray()), encoded);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public X509Certificate getCertificate(IssuerAndSerialNumber signer) throws PKCSException {
    X509Certificate certificate = certificateOf(signer);
    if (certificate == null)
      throw new PKCSException("No certificate for " + signer.getIssuer() + ", " + signer.getSerialNumber());
    return certificate;
  }

  /** Checks signer i against the content read and returns its certificate. */
  public X509Certificate verify(int i) throws SignatureException {
    try {
      SignerInfo info = getSignerInfos()[i];
      X509Certificate certificate = certificateOf(info.getIssuerAndSerialNumber());
      if (certificate == null)
        throw new SignatureException("No certificate for signer " + i);
      if (!info.getSignerInformation().verify(new JcaSimpleSignerInfoVerifierBuilder()
          .build(new X509CertificateHolder(certificate.toByteArray()))))
        throw new SignatureException("The signature of signer " + i + " does not verify");
      return certificate;
    } catch (SignatureException e) {
      throw e;
    } catch (Exception e) {
      throw new SignatureException("The signature of signer " + i + " does not verify: " + e.getMessage());
    }
  }

  public X509Certificate verify() throws SignatureException {
    return verify(0);
  }
}
