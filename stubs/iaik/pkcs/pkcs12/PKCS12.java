// Stand-in for the IAIK class of the same name: a PKCS#12 file with one key bag and its certificate
// bags, read and written with BouncyCastle (3DES-shrouded key, 3DES-encrypted certificates, HMAC-SHA1).
// Reading also opens the PBES2 (PBKDF2 with AES) bags that OpenSSL 3 and the JDK's key store write.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;

public class PKCS12 {

  private PKCS12PfxPdu pfx;
  private KeyBag keyBag;
  private CertificateBag[] certificateBags;

  /** Parses a whole PKCS#12 file; decrypt opens its bags. */
  public PKCS12(InputStream in) throws IOException {
    try {
      pfx = new PKCS12PfxPdu(in.readAllBytes());
    } catch (RuntimeException e) {
      throw new IOException("Not a PKCS#12 file: " + e.getMessage());
    }
  }

  /** In-memory bags, not yet encrypted. */
  public PKCS12(KeyBag keyBag, CertificateBag[] certificateBags) throws PKCSException {
    if (keyBag == null)
      throw new PKCSException("Missing key bag");
    this.keyBag = keyBag;
    this.certificateBags = certificateBags;
  }

  /** Checks the MAC with the password and opens the bags; without an encoding there is nothing to do. */
  public void decrypt(char[] password) throws PKCSException {
    if (pfx == null)
      return;
    try {
      // Unlike IAIK, where the MAC is checked by a separate verify call, decrypt here checks the
      // MAC itself and throws on a mismatch. A file without a MAC is opened with no check.
      if (pfx.hasMac() && !pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password))
        throw new PKCSException("Wrong password: the MAC does not verify");
      InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder()
          .setProvider(new BouncyCastleProvider()).build(password);
      KeyBag key = null;
      List<CertificateBag> certificates = new ArrayList<>();
      for (ContentInfo info : pfx.getContentInfos()) {
        PKCS12SafeBagFactory factory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
            ? new PKCS12SafeBagFactory(info, decryptor)
            : new PKCS12SafeBagFactory(info);
        for (PKCS12SafeBag bag : factory.getSafeBags()) {
          Object value = bag.getBagValue();
          if (value instanceof PKCS8EncryptedPrivateKeyInfo)
            value = ((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor);
          // Every private key is wrapped as an RSAPrivateKey here, whatever its algorithm. The
          // IAIK class gives the key class that matches the algorithm.
          if (value instanceof PrivateKeyInfo)
            key = new KeyBag(new RSAPrivateKey(((PrivateKeyInfo) value).getEncoded()),
                friendlyName(bag), localKeyID(bag));
          else if (value instanceof X509CertificateHolder)
            certificates.add(new CertificateBag(new X509Certificate(((X509CertificateHolder) value).getEncoded()),
                friendlyName(bag), localKeyID(bag)));
        }
      }
      keyBag = key;
      certificateBags = certificates.toArray(new CertificateBag[0]);
    } catch (PKCSException e) {
      throw e;
    } catch (Exception e) {
      throw new PKCSException("Cannot decrypt the PKCS#12: " + e.getMessage());
    }
  }

  private static ASN1Encodable attribute(PKCS12SafeBag bag, Object type) {
    for (Attribute attribute : bag.getAttributes() == null ? new Attribute[0] : bag.getAttributes())
      if (attribute.getAttrType().equals(type))
        return attribute.getAttrValues().getObjectAt(0);
    return null;
  }

  private static String friendlyName(PKCS12SafeBag bag) {
    ASN1Encodable name = attribute(bag, PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
    return name == null ? null : ((ASN1String) name).getString();
  }

  private static byte[] localKeyID(PKCS12SafeBag bag) {
    ASN1Encodable id = attribute(bag, PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
    return id == null ? null : ASN1OctetString.getInstance(id).getOctets();
  }

  private static void addAttributes(PKCS12SafeBagBuilder builder, String friendlyName, byte[] localKeyID) {
    if (friendlyName != null)
      builder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(friendlyName));
    if (localKeyID != null)
      builder.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(localKeyID));
  }

  /** Encodes the bags under the password: a shrouded key bag, encrypted certificates and a MAC. */
  public void encrypt(char[] password) throws PKCSException {
    try {
      OutputEncryptor encryptor = new BcPKCS12PBEOutputEncryptorBuilder(
          PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, new CBCBlockCipher(new DESedeEngine())).build(password);
      PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
      List<PKCS12SafeBag> certificates = new ArrayList<>();
      for (CertificateBag bag : certificateBags == null ? new CertificateBag[0] : certificateBags) {
        PKCS12SafeBagBuilder certificate = new PKCS12SafeBagBuilder(
            new X509CertificateHolder(bag.getCertificate().toByteArray()));
        addAttributes(certificate, bag.getFriendlyName(), bag.getLocalKeyID());
        certificates.add(certificate.build());
      }
      if (!certificates.isEmpty())
        builder.addEncryptedData(encryptor, certificates.toArray(new PKCS12SafeBag[0]));
      PKCS12SafeBagBuilder key = new PKCS12SafeBagBuilder(
          PrivateKeyInfo.getInstance(keyBag.getPrivateKey().getEncoded()), encryptor);
      addAttributes(key, keyBag.getFriendlyName(), keyBag.getLocalKeyID());
      builder.addData(key.build());
      pfx = builder.build(new BcPKCS12MacCalculatorBuilder(), password);
    } catch (Exception e) {
      throw new PKCSException("Cannot encrypt the PKCS#12: " + e.getMessage());
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    if (pfx == null)
      throw new IOException("The PKCS#12 is not encrypted yet");
    out.write(pfx.getEncoded(ASN1Encoding.DER));
  }

  public KeyBag getKeyBag() {
    return keyBag;
  }

  public CertificateBag[] getCertificateBags() {
    return certificateBags;
  }
}
