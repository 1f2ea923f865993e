/*
 * Tests the PKCS#11 smartcard repository against a software token module. Before each test the
 * token is reset, the reader is built with the module path, and "Slot 0" is opened with the user
 * PIN; every test then works on that `card`. The tests cover the reader's slot list, entries
 * stored and deleted on the card, and pending key pairs. They also check card keys used by the
 * signing and encryption classes and by JCA `Cipher` and `Signature`, and a key handle whose key
 * has been deleted from the card.
 */
package alvitor.repository;

import static alvitor.repository.FileRepositoryTest.aliases;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvitor.TestCertificates;
import alvitor.crypto.server.CryptoServerException;
import alvitor.crypto.server.Encrypter;
import alvitor.crypto.server.SignedDocument;
import alvitor.crypto.server.Signer;
import alvitor.crypto.server.StreamEncrypter;
import alvitor.crypto.server.StreamSigner;
import alvitor.smartcard.SoftHsm;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;
import javax.crypto.Cipher;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SmartcardRepositoryTest {

  /**
   * The payload that each sign and encrypt round trip must give back unchanged.
   */
  static final byte[] TEXT = "firmato sulla carta".getBytes();
  SmartcardRepositoryReader reader;
  SmartcardRepository card;

  @BeforeEach
  void open() throws Exception {
    // Resets the token so that the alias lists asserted by each test contain only that test's
    // entries.
    SoftHsm.reset();
    RepositoryProperties properties = new RepositoryProperties();
    properties.setProperty(RepositoryProperties.SMARTCARD_DLL_P, SoftHsm.MODULE);
    reader = new SmartcardRepositoryReader(properties);
    // `getInstance` returns the general repository type; the cast gives access to the smartcard
    // methods used below.
    card = (SmartcardRepository) reader.getInstance("Slot 0");
    card.open(SoftHsm.USER_PIN);
  }

  /** A key pair made on the card, and its certificate from the test CA, stored under alias. */
  KeyPair issued(String alias, int usage) throws Exception {
    KeyPair keys = card.generateKeyPair(alias.getBytes(), "RSA", 1024);
    card.storeCertificateChain(alias.getBytes(),
        new X509Certificate[] {TestCertificates.CA, TestCertificates.issue(alias, keys, usage)});
    return keys;
  }

  @Test
  void readerListsTheSlots() throws Exception {
    assertEquals("Implementation of PKCS11", reader.getInfo());
    // The module exposes exactly two slots; an unknown slot name yields null instead of throwing.
    assertArrayEquals(new String[] {"Slot 0", "Slot 1"}, reader.getAvaiableRepositorys());
    assertEquals(2, reader.getRepositorysNumber());
    assertTrue(reader.getInstance(1) instanceof SmartcardRepository);
    assertNull(reader.getInstance("Slot 9"));
  }

  @Test
  void entriesOnTheCard() throws Exception {
    assertTrue(card.isOpened(true));
    card.storeCertificate("ca".getBytes(), TestCertificates.CA);
    KeyPair soft = TestCertificates.keys();
    X509Certificate softCert = TestCertificates.issue("Soft", soft, KeyUsage.digitalSignature);
    card.storePrivateKey("soft".getBytes(), soft.getPrivate(), new X509Certificate[] {softCert, TestCertificates.CA});
    // Stores a key pair without any certificate, which is why its certificate lookup below returns
    // null.
    card.storePrivateKey("placeholder".getBytes(), TestCertificates.keys());
    assertEquals(List.of("ca", "placeholder", "soft"), aliases(card));
    assertTrue(card.containsAlias("soft".getBytes()));
    assertTrue(card.isKeyEntry("soft".getBytes()));
    assertTrue(card.isCertificateEntry("ca".getBytes()));
    assertFalse(card.isCertificateEntry("soft".getBytes()));
    assertEquals(TestCertificates.CA, card.getX509Certificate("ca".getBytes()));
    assertArrayEquals(new X509Certificate[] {softCert, TestCertificates.CA}, card.getX509CertificateChain("soft".getBytes()));
    assertNull(card.getX509Certificate("placeholder".getBytes()));
    assertEquals(soft.getPublic(), card.getPublicKey("soft".getBytes()));
    assertEquals(soft.getPublic(), card.getKeyPair("soft".getBytes()).getPublic());
    assertTrue(card.toString().contains("Certificate: C=IT,CN=Soft"));

    card.deleteCertificate("ca".getBytes());
    card.deletePrivateKey("soft".getBytes());
    assertEquals(List.of("placeholder"), aliases(card));
    // The PIN change is checked by closing the card and reopening it: the old PIN now fails with
    // error code 1, and the new one works.
    card.changePassword(SoftHsm.USER_PIN, "2468");
    card.close();
    assertFalse(card.isOpened(false));
    RepositoryException wrong = assertThrows(RepositoryException.class, () -> card.open(SoftHsm.USER_PIN));
    assertEquals(1, wrong.getErrorCode());
    card.open("2468");
    // Removes every entry, leaving the alias enumeration empty.
    card.deleteAll();
    assertFalse(card.aliases().hasMoreElements());
  }

  @Test
  void pendingKeyGetsItsChain() throws Exception {
    // Index 1 produces a pending signing pair, Pending_Sign_Keypair0, while `generateRSAKeyPair`
    // keeps the alias it is given.
    KeyPair keys = card.generateKeyPair(1);
    card.generateRSAKeyPair("other".getBytes(), null, 1024);
    assertEquals(List.of("Pending_Sign_Keypair0", "other"), aliases(card));
    X509Certificate cert = TestCertificates.issue("Card Signer", keys, KeyUsage.digitalSignature);
    // Only the pending entry is renamed to Sign_Keypair0; the entry under "other" is untouched.
    card.updatePendingKeypair(1, new X509Certificate[] {cert, TestCertificates.CA});
    assertEquals(List.of("Sign_Keypair0", "other"), aliases(card));
    assertArrayEquals(new X509Certificate[] {cert, TestCertificates.CA}, card.getX509CertificateChain("Sign_Keypair0".getBytes()));
    assertEquals(keys.getPublic(), card.getPublicKey("Sign_Keypair0".getBytes()));
  }

  @Test
  void cardKeysSignAndDecrypt() throws Exception {
    KeyPair keys = issued("signer", KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
    // The returned key is a handle to the card key: it reports its alias, certificate, public key
    // and 1024-bit length, and the operations below run through it.
    SmartcardRSAPrivateKey key = (SmartcardRSAPrivateKey) card.getPrivateKey("signer".getBytes());
    X509Certificate[] chain = card.getX509CertificateChain("signer".getBytes());
    assertTrue(key.keyIsWorkingCheck());
    assertArrayEquals("signer".getBytes(), key.getAlias());
    assertEquals(chain[0], key.getCertificate());
    assertEquals(keys.getPublic(), key.getPublicKey());
    assertEquals(1024, key.getLength());

    Signer signer = new Signer();
    // Signs once with the key handle and the chain, and once by handing over the card and the
    // alias, so both ways of finding the key are covered.
    SignedDocument withKey = signer.signImplicit(new ByteArrayInputStream(TEXT), key, chain);
    assertTrue(signer.verifyAll(withKey));
    assertArrayEquals(new X509Certificate[] {chain[0]}, signer.getValidSignerCertificates());
    assertTrue(signer.verifyAll(signer.signImplicit(new ByteArrayInputStream(TEXT), card, "signer".getBytes())));
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    new StreamSigner().sign(new ByteArrayInputStream(TEXT), chain, key, signed);
    // Verifying with null as the second argument still returns the signer certificate from the
    // signed data.
    assertEquals(chain[0], new StreamSigner().verify(new ByteArrayInputStream(signed.toByteArray()), null));

    Encrypter encrypter = new Encrypter();
    byte[] enveloped = encrypter.encrypt(TEXT, chain[0]).getInputStream().readAllBytes();
    // Decryption gets only the card and must find the matching key on it.
    assertArrayEquals(TEXT, encrypter.decrypt(new ByteArrayInputStream(enveloped), card));
    // a ciphertext whose first byte is zero, so that its number is shorter than the modulus,
    // decrypts too (one that starts 00 01 is taken for a block to sign)
    Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    jdk.init(Cipher.ENCRYPT_MODE, keys.getPublic());
    byte[] block;
    // PKCS#1 padding is random, so each `doFinal` gives a different block; the loop repeats until
    // the first byte is 0 and the second is in 0x00–0x7F but is not 0x01.
    do
      block = jdk.doFinal(TEXT);
    while (block[0] != 0 || block[1] == 1 || block[1] < 0);
    // A `Cipher` under the transformation RSA/1/PKCS1Padding accepts the card key and decrypts the
    // short block.
    Cipher onCard = Cipher.getInstance("RSA/1/PKCS1Padding");
    onCard.init(Cipher.DECRYPT_MODE, key);
    assertArrayEquals(TEXT, onCard.doFinal(block));
    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    // Stream encryption to the certificate and decryption through the card must return the same
    // text.
    new StreamEncrypter().encrypt(new ByteArrayInputStream(TEXT), chain[0], encrypted);
    new StreamEncrypter().decrypt(new ByteArrayInputStream(encrypted.toByteArray()), card, decrypted);
    assertArrayEquals(TEXT, decrypted.toByteArray());
  }

  @Test
  void signatureInstanceSignsOnTheCard() throws Exception {
    KeyPair keys = issued("sig", KeyUsage.digitalSignature);
    // The JDK verifier below accepts the result as SHA1withRSA, and the same instance also
    // verifies with the public key.
    Signature signature = card.getSignatureAlgorithm().getSignatureInstance();
    signature.initSign(card.getPrivateKey("sig".getBytes()));
    signature.update(TEXT);
    byte[] value = signature.sign();
    Signature jdk = Signature.getInstance("SHA1withRSA");
    jdk.initVerify(keys.getPublic());
    jdk.update(TEXT);
    assertTrue(jdk.verify(value));
    signature.initVerify(keys.getPublic());
    signature.update(TEXT);
    assertTrue(signature.verify(value));

    // a block that is not in DER, or names another digest algorithm, does not verify, and the
    // algorithm of a verified block is not taken for the next signature
    byte[] der = new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE),
        MessageDigest.getInstance("SHA-1").digest(TEXT)).getEncoded();
    // Rewrites the DER DigestInfo with a long-form length. The SHA-1 DigestInfo is 35 bytes
    // starting 30 21, and this becomes 36 bytes starting 30 81 21 with the same content.
    byte[] ber = new byte[der.length + 1];
    System.arraycopy(der, 1, ber, 2, der.length - 1);
    ber[0] = 0x30;
    ber[1] = (byte) 0x81;
    // Names MD5 but carries a SHA-1 digest, so the algorithm does not match the hash.
    byte[] md5Named = new DigestInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, DERNull.INSTANCE),
        MessageDigest.getInstance("SHA-1").digest(TEXT)).getEncoded();
    Cipher onCard = Cipher.getInstance("RSA/1/PKCS1Padding");
    // In encrypt mode with the private key, the card applies PKCS#1 type 1 padding to the given
    // block, producing a raw signature over each test block.
    onCard.init(Cipher.ENCRYPT_MODE, card.getPrivateKey("sig".getBytes()));
    for (byte[] block : new byte[][] {ber, md5Named}) {
      signature.initVerify(keys.getPublic());
      signature.update(TEXT);
      assertFalse(signature.verify(onCard.doFinal(block)));
    }
    // Signs again after the failed verifications to show that the instance still produces plain
    // SHA1withRSA signatures.
    signature.initSign(card.getPrivateKey("sig".getBytes()));
    signature.update(TEXT);
    jdk.initVerify(keys.getPublic());
    jdk.update(TEXT);
    assertTrue(jdk.verify(signature.sign()));
  }

  @Test
  void aKeyNoLongerOnTheCard() throws Exception {
    issued("gone", KeyUsage.digitalSignature);
    // The key handle and chain are fetched before the key is deleted, so the handle outlives the
    // key it refers to.
    PrivateKey key = card.getPrivateKey("gone".getBytes());
    X509Certificate[] chain = card.getX509CertificateChain("gone".getBytes());
    card.deletePrivateKey("gone".getBytes());
    // The handle notices that its key has gone, and each signer reports the failure with its own
    // exception type.
    assertFalse(((SmartcardRSAPrivateKey) key).keyIsWorkingCheck());
    assertThrows(CryptoServerException.class, () -> new Signer().signImplicit(new ByteArrayInputStream(TEXT), key, chain));
    assertThrows(java.security.SignatureException.class,
        () -> new StreamSigner().sign(new ByteArrayInputStream(TEXT), chain, key, new ByteArrayOutputStream()));
  }
}
