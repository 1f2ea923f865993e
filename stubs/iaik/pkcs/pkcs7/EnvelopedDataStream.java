// Stand-in for the IAIK class of the same name: a PKCS#7 EnvelopedData, made and opened with
// BouncyCastle's CMS. The content key is unwrapped through the "IAIK" provider, so that an iaik RSA
// private key (a card key too) does it through its crypt().
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EnvelopedDataStream {

  protected static final Provider BC = new BouncyCastleProvider();

  private CMSEnvelopedData parsed;
  private byte[] content;
  private byte[] decrypted;
  private AlgorithmID algorithm;
  private int keyLength;
  private final CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();

  protected EnvelopedDataStream() {
  }

  /** Reads an EnvelopedData. */
  protected void parse(byte[] encoded) throws IOException {
    try {
      parsed = new CMSEnvelopedData(encoded);
    } catch (Exception e) {
      throw new IOException("Not a PKCS#7 EnvelopedData: " + e.getMessage());
    }
  }

  /** An EnvelopedData to make, encrypting content with algorithm; keyLength -1 is its default. */
  protected void prepare(byte[] content, AlgorithmID algorithm, int keyLength) throws NoSuchAlgorithmException {
    if (algorithm == null)
      throw new NoSuchAlgorithmException("No content encryption algorithm");
    this.content = content;
    this.algorithm = algorithm;
    this.keyLength = keyLength;
  }

  /** Adds a recipient: the content key, encrypted with the RSA key of the certificate. */
  protected void recipient(X509Certificate certificate, AlgorithmID keyEncryption)
      throws NoSuchAlgorithmException, PKCSException {
    if (!AlgorithmID.rsaEncryption.equals(keyEncryption))
      throw new NoSuchAlgorithmException("Only RSA key transport: " + keyEncryption);
    try {
      generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
    } catch (Exception e) {
      throw new PKCSException("Cannot add the recipient: " + e.getMessage());
    }
  }

  /** The recipients, in the order of the EnvelopedData. */
  public RecipientInfo[] getRecipientInfos() {
    List<RecipientInfo> infos = new ArrayList<>();
    for (RecipientInformation recipient : parsed.getRecipientInfos())
      infos.add(new RecipientInfo(recipient));
    return infos.toArray(new RecipientInfo[0]);
  }

  /** Unwraps the content key of recipient index with the private key and decrypts the content. */
  public void decryptSymmetricKey(Key key, int index) throws PKCSException, InvalidKeyException {
    if (!(key instanceof PrivateKey))
      throw new InvalidKeyException("Not a private key");
    IAIK.addAsProvider();
    try {
      decrypted = getRecipientInfos()[index].getRecipientInformation().getContent(
          new JceKeyTransEnvelopedRecipient((PrivateKey) key).setProvider("IAIK").setContentProvider(BC));
    } catch (Exception e) {
      throw new PKCSException("Cannot decrypt the content key: " + e.getMessage());
    }
  }

  /** The decrypted content, once decryptSymmetricKey has run. */
  public InputStream getInputStream() {
    return new ByteArrayInputStream(decrypted);
  }

  public byte[] toByteArray() throws PKCSException {
    try {
      ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(algorithm.getAlgorithm().getID());
      JceCMSContentEncryptorBuilder encryptor = keyLength < 0
          ? new JceCMSContentEncryptorBuilder(oid) : new JceCMSContentEncryptorBuilder(oid, keyLength);
      return generator.generate(new CMSProcessableByteArray(content), encryptor.setProvider(BC).build()).getEncoded();
    } catch (Exception e) {
      throw new PKCSException("Cannot make the EnvelopedData: " + e.getMessage());
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    try {
      out.write(toByteArray());
    } catch (PKCSException e) {
      throw new IOException(e.getMessage());
    }
  }
}
