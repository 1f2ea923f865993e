/*
 * Checks Encrypter, StreamSigner, StreamEncrypter and the key-usage and chain helpers of
 * CryptoServer against the shared fixtures. Encrypted output is parsed a second time with Bouncy
 * Castle's CMSEnvelopedData, so the algorithm OID is read by a separate library. Failures are told
 * apart by how the exception message ends, matched against a Messages constant. The last test
 * needs the openssl command on the path.
 */
package alvitor.crypto.server;

import static alvitor.crypto.server.Fixtures.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvitor.TestCertificates;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.junit.jupiter.api.Test;

class EncrypterTest {

  /**
   * Built from an OID, a name and a JCA transformation, and passed to both the byte-array and the
   * stream encrypter; the encrypted data must then report this OID.
   */
  static final AlgorithmID AES = new AlgorithmID("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding");

  static byte[] bytes(Document document) throws Exception {
    return read(document.getInputStream());
  }

  @Test
  void encryptsForOneOrSeveralRecipients() throws Exception {
    Encrypter encrypter = new Encrypter();
    byte[] forOne = bytes(encrypter.encrypt(TEXT, CRYPT_CERT));
    // Without an algorithm argument, encrypt produces this fixed content-encryption OID.
    assertEquals("1.2.840.113549.3.7", new CMSEnvelopedData(forOne).getEncryptionAlgOID());
    assertArrayEquals(TEXT, encrypter.decrypt(forOne, CRYPT_KEYS.getPrivate()));
    // Both decrypt overloads, byte array and stream, give back the same text.
    assertArrayEquals(TEXT, read(encrypter.decrypt(new ByteArrayInputStream(forOne), CRYPT_KEYS.getPrivate())));

    byte[] forTwo = bytes(encrypter.encrypt(new ByteArrayInputStream(TEXT), new X509Certificate[] {OTHER_CERT, CRYPT_CERT}));
    RecipientInfo[] recipients = encrypter.getRecipientInfo(new ByteArrayInputStream(forTwo));
    assertEquals(2, recipients.length);
    // Serials are compared as sets, since the test does not fix the order of the recipient infos.
    assertEquals(java.util.Set.of(CRYPT_CERT.getSerialNumber(), OTHER_CERT.getSerialNumber()), java.util.Set.of(
        recipients[0].getIssuerAndSerialNumber().getSerialNumber(), recipients[1].getIssuerAndSerialNumber().getSerialNumber()));
    // Both recipients' certificates come from the test CA, so index 1 has the CA as issuer
    // whichever recipient sits there.
    assertEquals(TestCertificates.CA.getSubjectDN(), recipients[1].getIssuerAndSerialNumber().getIssuer());
    // The repository finds the key of a recipient it holds, here the crypt entry.
    assertArrayEquals(TEXT, encrypter.decrypt(new ByteArrayInputStream(forTwo), REPOSITORY));
    // A single private key is refused for a two-recipient message even though it belongs to one of
    // them.
    assertTrue(assertThrows(CryptoServerException.class, () -> encrypter.decrypt(forTwo, CRYPT_KEYS.getPrivate()))
        .getMessage().endsWith(Messages.exception_decrypt4));

    // Explicit algorithm and key length in bits: 128 for AES here, 192 for triple DES below.
    byte[] aes = read(encrypter.encrypt(new ByteArrayInputStream(TEXT), new X509Certificate[] {CRYPT_CERT}, AES, 128));
    assertEquals(AES.getAlgorithm().getID(), new CMSEnvelopedData(aes).getEncryptionAlgOID());
    assertArrayEquals(TEXT, encrypter.decrypt(aes, CRYPT_KEYS.getPrivate()));
    byte[] des = bytes(encrypter.encrypt(TEXT, CRYPT_CERT, AlgorithmID.des_EDE3_CBC, 192));
    assertArrayEquals(TEXT, encrypter.decrypt(des, CRYPT_KEYS.getPrivate()));
  }

  @Test
  void decryptsWithPkcs12AndChecksIt() throws Exception {
    Encrypter encrypter = new Encrypter();
    byte[] encrypted = bytes(encrypter.encrypt(TEXT, new X509Certificate[] {CRYPT_CERT, OTHER_CERT}));
    assertArrayEquals(TEXT, encrypter.decrypt(new ByteArrayInputStream(encrypted), pkcs12("crypt"), "p12pass".toCharArray()));
    // OTHER_CERT is one of the recipients, yet its PKCS#12 fails the usage check; Fixtures notes
    // it lacks dataEncipherment.
    assertTrue(assertThrows(CryptoServerException.class,
        () -> encrypter.decrypt(new ByteArrayInputStream(encrypted), pkcs12("other"), "p12pass".toCharArray()))
        .getMessage().endsWith(Messages.key_usage_uncorrect));
    // The signer's PKCS#12 holds no recipient key and gives p12_invalid_decrypt.
    assertTrue(assertThrows(CryptoServerException.class,
        () -> encrypter.decrypt(new ByteArrayInputStream(encrypted), pkcs12("sign"), "p12pass".toCharArray()))
        .getMessage().endsWith(Messages.p12_invalid_decrypt));
    assertTrue(assertThrows(CryptoServerException.class,
        () -> encrypter.decrypt(new ByteArrayInputStream(encrypted), pkcs12("crypt"), new char[0]))
        .getMessage().endsWith(Messages.empty_p12_pwd));
  }

  @Test
  void errorPaths() throws Exception {
    Encrypter encrypter = new Encrypter();
    byte[] encrypted = bytes(encrypter.encrypt(TEXT, CRYPT_CERT));
    // A key that belongs to no recipient gives exception_decrypt3.
    assertTrue(assertThrows(CryptoServerException.class, () -> encrypter.decrypt(encrypted, SIGN_KEYS.getPrivate()))
        .getMessage().endsWith(Messages.exception_decrypt3));
    assertTrue(assertThrows(CryptoServerException.class, () -> encrypter.encrypt((byte[]) null, CRYPT_CERT))
        .getMessage().endsWith(Messages.input_null));
    assertTrue(assertThrows(CryptoServerException.class, () -> encrypter.encrypt(TEXT, new X509Certificate[0]))
        .getMessage().endsWith(Messages.empty_certificates));
    // Input that is not PKCS#7 gives exception_decrypt1.
    assertTrue(assertThrows(CryptoServerException.class, () -> encrypter.decrypt(TEXT, CRYPT_KEYS.getPrivate()))
        .getMessage().endsWith(Messages.exception_decrypt1));
    byte[] forSigner = bytes(encrypter.encrypt(TEXT, SIGN_CERT));
    // The repository holds the signer's key under "sign", yet decrypting a message for SIGN_CERT
    // through it gives exception_decrypt2.
    assertTrue(assertThrows(CryptoServerException.class, () -> encrypter.decrypt(new ByteArrayInputStream(forSigner), REPOSITORY))
        .getMessage().endsWith(Messages.exception_decrypt2));
  }

  @Test
  void streams() throws Exception {
    StreamSigner signer = new StreamSigner();
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    signer.sign(new ByteArrayInputStream(TEXT), SIGN_CHAIN, SIGN_KEYS.getPrivate(), signed);
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    // verify returns the signer's certificate and writes the embedded content to the given stream.
    assertEquals(SIGN_CERT, signer.verify(new ByteArrayInputStream(signed.toByteArray()), plain));
    assertArrayEquals(TEXT, plain.toByteArray());
    // A signature whose key does not match its certificate makes verify return null; a null output
    // stream is accepted here.
    assertNull(signer.verify(new ByteArrayInputStream(new Signer().signImplicit(TEXT, CRYPT_KEYS.getPrivate(),
        new X509Certificate[] {SIGN_CERT}).getInputStream().readAllBytes()), null));

    ByteArrayOutputStream detached = new ByteArrayOutputStream();
    signer.signExplicit(new ByteArrayInputStream(TEXT), SIGN_CHAIN, SIGN_KEYS.getPrivate(), detached);
    assertEquals(SIGN_CERT, signer.verifyExplicit(new ByteArrayInputStream(TEXT), new ByteArrayInputStream(detached.toByteArray())));
    // A detached signature holds no content, so verify on it throws IOException.
    assertThrows(java.io.IOException.class, () -> signer.verify(new ByteArrayInputStream(detached.toByteArray()), null));

    StreamEncrypter encrypter = new StreamEncrypter();
    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
    encrypter.encrypt(new ByteArrayInputStream(TEXT), CRYPT_CERT, encrypted);
    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    encrypter.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), CRYPT_KEYS.getPrivate(), decrypted);
    assertArrayEquals(TEXT, decrypted.toByteArray());

    // The algorithm set here stays on the encrypter for the encrypt call that follows; the buffers
    // are reset for reuse.
    encrypter.setAlgorithm(AES);
    encrypted.reset();
    encrypter.encrypt(new ByteArrayInputStream(TEXT), new X509Certificate[] {SIGN_CERT, CRYPT_CERT}, encrypted);
    assertEquals(AES.getAlgorithm().getID(), new CMSEnvelopedData(encrypted.toByteArray()).getEncryptionAlgOID());
    decrypted.reset();
    encrypter.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), REPOSITORY, decrypted);
    assertArrayEquals(TEXT, decrypted.toByteArray());
    // OTHER_KEYS belongs to no recipient of this message.
    assertThrows(CryptoServerException.class, () -> encrypter.decrypt(
        new ByteArrayInputStream(encrypted.toByteArray()), OTHER_KEYS.getPrivate(), new ByteArrayOutputStream()));
  }

  @Test
  void keyUsageChecksAndChains() throws Exception {
    CryptoServer server = new CryptoServer();
    boolean[] digitalSignature = new boolean[9];
    // With only index 0 set, SIGN_CERT passes CHECK_ALL. OTHER_CERT, which has keyEncipherment
    // too, passes CHECK_PARTIAL but fails CHECK_ALL, and CRYPT_CERT fails even CHECK_PARTIAL.
    digitalSignature[0] = true;
    assertTrue(server.controlKeyUsage(SIGN_CERT, digitalSignature, CryptoServer.CHECK_ALL));
    assertTrue(server.controlKeyUsage(OTHER_CERT, digitalSignature, CryptoServer.CHECK_PARTIAL));
    assertTrue(!server.controlKeyUsage(OTHER_CERT, digitalSignature, CryptoServer.CHECK_ALL));
    assertTrue(!server.controlKeyUsage(CRYPT_CERT, digitalSignature, CryptoServer.CHECK_PARTIAL));
    // A mode that is neither constant, here 7, gives error_mode.
    assertTrue(assertThrows(CryptoServerException.class, () -> server.controlKeyUsage(SIGN_CERT, digitalSignature, 7))
        .getMessage().endsWith(Messages.error_mode));

    X509Certificate[] rootFirst = {TestCertificates.CA, SIGN_CERT};
    // true orders the chain root first and false user first; two certificates that do not chain
    // give null.
    assertArrayEquals(rootFirst, CryptoServer.arrangeCertChain(SIGN_CHAIN, true));
    assertArrayEquals(SIGN_CHAIN, CryptoServer.arrangeCertChain(rootFirst, false));
    assertNull(CryptoServer.arrangeCertChain(new X509Certificate[] {SIGN_CERT, CRYPT_CERT}, false));
    // The union keeps the first array's order and appends only new certificates: {SIGN, CA} with
    // {CA, CRYPT} gives {SIGN, CA, CRYPT}.
    assertArrayEquals(new X509Certificate[] {SIGN_CERT, TestCertificates.CA, CRYPT_CERT},
        server.certsUnion(SIGN_CHAIN, new X509Certificate[] {TestCertificates.CA, CRYPT_CERT}));
  }

  @Test
  void decryptsWithThePkcs12OfOpenssl() throws Exception {
    KeyPair keys = TestCertificates.keys();
    // A user, sub-CA and CA chain whose user certificate has both encipherment bits, as CRYPT_CERT
    // has.
    X509Certificate[] chain =
        TestCertificates.threeCertificateChain(keys, TestCertificates.keys(), KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
    byte[] file = TestCertificates.foreignPkcs12(keys.getPrivate(), chain, "p12pass", true);
    byte[] encrypted = bytes(new Encrypter().encrypt(TEXT, chain[0]));
    // The same key and chain are read from two PKCS#12 layouts: the one openssl writes, and one
    // with the CA certificates in the first bags.
    assertArrayEquals(TEXT, new Encrypter().decrypt(new ByteArrayInputStream(encrypted),
        new PKCS12(new ByteArrayInputStream(file)), "p12pass".toCharArray()));
    assertArrayEquals(TEXT, new Encrypter().decrypt(new ByteArrayInputStream(encrypted),
        caFirstPkcs12(keys, chain), "p12pass".toCharArray()));
  }
}
