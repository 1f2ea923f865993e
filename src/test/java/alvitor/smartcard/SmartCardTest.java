/*
 * Exercises the smartcard layer end to end against the SoftHSM token: reader and token details,
 * session states and PINs, storing, finding, renaming and deleting keys, certificates and data,
 * RSA work on the card, and raw PKCS11Session calls on the slot. The @BeforeEach step wipes the
 * token and builds a new reader and card, so each test starts logged out with no objects. Counts
 * asserted late in a test depend on the objects made earlier in that same test.
 */
package alvitor.smartcard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvitor.TestCertificates;
import alvitor.smartcard.pkcs11.PKCS11Exception;
import alvitor.smartcard.pkcs11.PKCS11Mechanism;
import alvitor.smartcard.pkcs11.PKCS11Object;
import alvitor.smartcard.pkcs11.PKCS11Session;
import alvitor.smartcard.pkcs11.PKCS11Slot;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SmartCardTest {

  /**
   * Short name for the mechanism passed to every card-level sign, verify, encrypt and decrypt call
   * below.
   */
  static final int RSA_PKCS = PKCS11Mechanism.RSA_PKCS;
  SmartCardReader reader;
  SmartCard card;

  /** Each test starts with an empty token and no session. */
  @BeforeEach
  void open() throws Exception {
    // Reset runs before the reader is built; it closes all sessions and reinitialises the token,
    // so objects left by the previous test are gone.
    SoftHsm.reset();
    reader = new SmartCardReader(SoftHsm.MODULE);
    card = reader.getSmartCard(0);
  }

  /**
   * Opens a session with both flags false and logs in as user; it returns the same card field, so
   * callers may ignore the result.
   */
  SmartCard userSession() throws Exception {
    card.open(false, false);
    card.login(SoftHsm.USER_PIN);
    return card;
  }

  @Test
  void libraryAndSlots() throws Exception {
    assertEquals("Implementation of PKCS11", reader.getLibraryDescription());
    assertEquals("SoftHSM", reader.getCryptokiManufacturer());
    assertEquals("2.40", reader.getCryptokiVersion().toString());
    assertTrue(reader.getLibraryVersion().toString().startsWith("2."));
    assertEquals(2, reader.getSlots());
    assertEquals(2, reader.getCards());
    assertTrue(reader.getSlotDescription(0).startsWith("SoftHSM slot"));
    assertEquals("SoftHSM project", reader.getSlotManufacturer(0));
    assertTrue(reader.getSlotFirmwareVersion(0).toString().startsWith("2."));
    assertTrue(reader.getSlotHardwareVersion(0).toString().startsWith("2."));
    assertTrue(reader.getSlotInfo(0).contains("SoftHSM"));
  }

  @Test
  void tokenAndMechanisms() throws Exception {
    assertTrue(card.isPresent());
    assertEquals("SoftHSM project", card.getManufacturer());
    assertEquals("SoftHSM v2", card.getModel());
    assertFalse(card.getSerialNumber().isEmpty());
    assertEquals(-1, card.getTotalPublicMemory());
    assertTrue(card.getFirmwareVersion().toString().startsWith("2."));
    assertEquals(SoftHsm.LABEL, SoftHsm.slot().getTokenInfo().label());

    // Picks RSA_PKCS by its printed name; orElseThrow fails the test if the token does not list
    // it.
    SmartCardMechanism rsa = Arrays.stream(card.getMechanism()).filter(m -> m.toString().equals("RSA_PKCS"))
        .findFirst().orElseThrow();
    assertTrue(rsa.isSign() && rsa.isVerify() && rsa.isEncrypt() && rsa.isDecrypt());
    // RSA_PKCS itself does not generate keys; RSA_PKCS_KEY_PAIR_GEN appears in the key-pair list
    // instead.
    assertFalse(rsa.isGenerateKeyPair());
    assertTrue(Arrays.stream(card.getGenerateKeyPairMechanism()).anyMatch(m -> m.toString().equals("RSA_PKCS_KEY_PAIR_GEN")));
    assertTrue(card.getSignMechanism().length < card.getMechanism().length);
    assertTrue(rsa.getKeySize()[1] >= 2048);
  }

  @Test
  void sessionsAndLogin() throws Exception {
    // With the first open flag true the session is read-only, with it false read-write; login
    // moves each public state to its user state.
    assertFalse(card.isOpened());
    card.open(true, false);
    assertEquals(SmartCard.RO_PUBLIC_SESSION, card.getState());
    assertTrue(card.isReadOnlySession());
    card.login(SoftHsm.USER_PIN);
    assertEquals(SmartCard.RO_USER_FUNCTIONS, card.getState());
    assertFalse(card.isExclusiveSession());
    assertTrue(card.isValidSession());
    card.logout();
    card.close();

    card.open(false, true);
    assertEquals(SmartCard.RW_PUBLIC_SESSION, card.getState());
    // A wrong PIN throws PIN_INCORRECT and leaves the session public, so the next login with the
    // right PIN still works.
    PKCS11Exception wrong = assertThrows(PKCS11Exception.class, () -> card.login("0000"));
    assertEquals(PKCS11Exception.PIN_INCORRECT, wrong.getCode());
    card.login(SoftHsm.USER_PIN);
    assertTrue(card.isLogined());
    assertEquals(SmartCard.RW_USER_FUNCTIONS, card.getState());
    // The user PIN becomes 4321 here; the SO then sets it back with initPIN, which is why the
    // login after that uses USER_PIN again.
    card.changePIN(SoftHsm.USER_PIN, "4321");
    card.logout();
    card.loginSO(SoftHsm.SO_PIN);
    assertEquals(SmartCard.RW_SO_FUNCTIONS, card.getState());
    card.initPIN(SoftHsm.USER_PIN);
    card.logout();
    card.login(SoftHsm.USER_PIN);
    card.logout();

    PKCS11Slot slot = SoftHsm.slot();
    // A second session opened straight on the slot; closeAllSessions ends it and the card's own
    // session, so both calls below fail with one code.
    PKCS11Session other = slot.openSession(6, null, null);
    slot.closeAllSessions();
    assertEquals(0xB3, assertThrows(PKCS11Exception.class, () -> other.getInfo()).getCode());
    assertEquals(0xB3, assertThrows(PKCS11Exception.class, () -> card.getObjects()).getCode());
  }

  @Test
  void keysCertificatesAndData() throws Exception {
    userSession();
    // Passing 0 as the mechanism still yields an RSA pair; index 0 is the private key and index 1
    // the public key.
    SmartCardObject[] generated = card.generateKeyPair("gen".getBytes(), 0, 1024, new byte[] {1, 0, 1});
    assertTrue(generated[0].isRSAPrivateKey());
    assertEquals(1024, generated[1].getModulusBits());
    assertArrayEquals("gen".getBytes(), generated[0].getAlias());

    KeyPair keys = TestCertificates.keys();
    X509Certificate cert = TestCertificates.issue("Card User", keys, KeyUsage.digitalSignature);
    // Both keys are stored under "stored" before saveX509CertificateKey uses that alias; the same
    // call with "none" and the CA certificate, for which nothing was stored, throws.
    card.saveRSAPrivateKey((RSAPrivateKey) keys.getPrivate(), "stored".getBytes());
    SmartCardObject pub = card.saveRSAPublicKey((RSAPublicKey) keys.getPublic(), "stored".getBytes());
    assertEquals(1024, pub.getModulusBits());
    card.saveX509CertificateKey("stored".getBytes(), cert);
    assertThrows(SmartCardException.class, () -> card.saveX509CertificateKey("none".getBytes(), TestCertificates.CA));
    card.saveX509Certificate("ca".getBytes(), TestCertificates.CA);
    card.saveData("note".getBytes(), "test app", "hello".getBytes());

    assertEquals(cert, card.getCertificate("stored".getBytes()).toX509Certificate());
    assertEquals(keys.getPublic(), card.getPublicKey(cert).toRSAPublicKey());
    assertArrayEquals("stored".getBytes(), card.getPrivateKey(cert).getAlias());
    assertNotNull(card.getPrivateKey("stored".getBytes(), 1024));
    // Two private keys exist, "gen" and "stored"; three objects carry "stored" (private key,
    // public key, certificate), since the CA certificate sits under "ca".
    assertEquals(2, card.getPrivateKeys().length);
    assertEquals(3, card.getObjects("stored".getBytes()).length);
    SmartCardObject note = card.getData("note".getBytes(), "test app");
    assertArrayEquals("hello".getBytes(), note.getValue());
    assertEquals("test app", note.getApplication());
    assertEquals(PKCS11Object.DATA.intValue(), note.getClassType());
    // Unknown aliases give null rather than an exception, while encrypt with a null key throws
    // SmartCardException.
    assertNull(card.getCertificate("unknown".getBytes()));
    assertNull(card.getPrivateKey("unknown".getBytes(), 1024));
    assertThrows(SmartCardException.class, () -> card.encrypt((SmartCardObject) null, RSA_PKCS, new byte[1], new byte[128]));

    // Each change call returns how many objects it touched: the certificate matches 2, then the
    // alias call moves the 1 left under "stored", so 3 end under "renamed".
    assertEquals(2, card.changeAlias(cert, "renamed".getBytes()));
    assertEquals(1, card.changeAlias("stored".getBytes(), "renamed".getBytes()));
    assertEquals(1, card.changeLabel("note", "memo"));
    assertNotNull(card.getData("memo".getBytes(), "test app"));
    assertEquals(2, card.changeSubject(cert, "subject".getBytes()));
    assertArrayEquals("subject".getBytes(), card.getPrivateKey(cert).getSubject());

    // The counts add up to the 7 objects made: 2 for the gen pair, 1 data object, 3 renamed, and a
    // last 1 for the CA certificate.
    assertEquals(2, card.deleteKeyPair("gen".getBytes(), 1024));
    assertEquals(1, card.deleteData("memo".getBytes(), "test app"));
    assertEquals(3, card.deleteObjects("renamed".getBytes()));
    assertEquals(1, card.deleteObjects());
    assertEquals(0, card.getObjects().length);
  }

  @Test
  void extractableKeysComeBackAsJavaKeys() throws Exception {
    userSession();
    KeyPair keys = TestCertificates.keys();
    java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) keys.getPrivate();
    // Saves a private key from 15 attribute types matched by position to 15 values, carrying every
    // CRT component of the Java key.
    SmartCardObject priv = card.saveObject(new int[] {0, 1, 2, 256, 258, 259, 288, 290, 291, 292, 293, 294, 295, 296, 354},
        new Object[] {PKCS11Object.PRIVATE_KEY, true, true, PKCS11Object.RSA, "soft".getBytes(), false, k.getModulus(),
            k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
            k.getPrimeExponentQ(), k.getCrtCoefficient(), true});
    SmartCardObject pub = card.saveRSAPublicKey((RSAPublicKey) keys.getPublic(), "soft".getBytes());
    // toKeyPair takes the public object first; the rebuilt private key must encode byte for byte
    // like the original.
    KeyPair back = card.toKeyPair(pub, priv);
    assertEquals(keys.getPublic(), back.getPublic());
    assertArrayEquals(keys.getPrivate().getEncoded(), back.getPrivate().getEncoded());
    assertEquals(1, priv.delete());
  }

  @Test
  void signsVerifiesEncryptsAndDecryptsOnTheCard() throws Exception {
    userSession();
    SmartCardObject[] pair = card.generateKeyPair("ops".getBytes(), PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN, 1024,
        new byte[] {1, 0, 1});
    byte[] data = "data to sign".getBytes();
    // 128 bytes fits a 1024-bit modulus (1024 / 8); sign returns the count written.
    byte[] signature = new byte[128];
    assertEquals(128, card.sign(pair[0], RSA_PKCS, data, signature));
    assertTrue(card.verify(pair[1], RSA_PKCS, data, signature));
    assertFalse(card.verify(pair[1], RSA_PKCS, "other".getBytes(), signature));

    byte[] encrypted = new byte[128];
    assertEquals(128, card.encrypt(pair[1], RSA_PKCS, data, encrypted));
    byte[] decrypted = new byte[128];
    // decrypt fills the front of the buffer and returns the plaintext length, 12 for "data to
    // sign", so the copy trims to n.
    int n = card.decrypt(pair[0], RSA_PKCS, encrypted, decrypted);
    assertArrayEquals(data, Arrays.copyOf(decrypted, n));

    // Encrypting with the JCE PKCS#1 cipher and the exported public key checks that the card's
    // decrypt accepts standard padding.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, pair[1].toRSAPublicKey());
    n = card.decrypt(pair[0], RSA_PKCS, cipher.doFinal(data), decrypted);
    assertArrayEquals(data, Arrays.copyOf(decrypted, n));
  }

  @Test
  void otherSessionCalls() throws Exception {
    userSession();
    PKCS11Session session = SoftHsm.slot().openSession(6, null, null);
    byte[] data = "abc".getBytes();
    byte[] digest = new byte[20];
    session.digestInit(PKCS11Mechanism.SHA_1, null);
    assertEquals(20, session.digest(data, 0, 3, digest, 0));
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), digest);
    // The same digest built in two updates, 1 byte then 2, must match the one-shot result.
    session.digestInit(PKCS11Mechanism.SHA_1, null);
    session.digestUpdate(data, 0, 1);
    session.digestUpdate(data, 1, 2);
    byte[] parts = new byte[24];
    assertEquals(20, session.digestFinal(parts, 4));
    assertArrayEquals(digest, Arrays.copyOfRange(parts, 4, 24));

    byte[] random = new byte[16];
    session.seedRandom(data, 0, 3);
    session.generateRandom(random, 0, 16);
    assertFalse(Arrays.equals(new byte[16], random));

    // Templates are parallel arrays of attribute types and values; the 32 given comes back from
    // getIntAttributeValue on that type.
    PKCS11Object secret = session.generateKey(PKCS11Mechanism.GENERIC_SECRET_KEY_GEN, null,
        new int[] {0x161, 0x162, 0x103}, new Object[] {32, true, false});
    assertEquals(32, secret.getIntAttributeValue(0x161));
    session.digestInit(PKCS11Mechanism.SHA_1, null);
    session.digestKey(secret);
    assertEquals(20, session.digestFinal(new byte[20], 0));

    // Public and private templates are passed separately; here rsa[0] wraps and rsa[1] unwraps,
    // the reverse of the card-level index order.
    PKCS11Object[] rsa = session.generateKeyPair(PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN, null,
        new int[] {0x121, 0x122, 0x106}, new Object[] {1024, new BigInteger("65537"), true},
        new int[] {0x107, 0x103}, new Object[] {true, true});
    byte[] wrapped = new byte[256];
    int n = session.wrapKey(PKCS11Mechanism.RSA_PKCS, null, rsa[0], secret, wrapped, 0);
    assertEquals(128, n);
    PKCS11Object unwrapped = session.unwrapKey(PKCS11Mechanism.RSA_PKCS, null, rsa[1], wrapped, 0, n,
        new int[] {0, 0x100, 0x162, 0x103}, new Object[] {PKCS11Object.SECRET_KEY, PKCS11Object.GENERIC_SECRET, true, false});
    // Attribute 0x11 read from both keys must match for the unwrapped key to count as the original
    // secret.
    assertArrayEquals(secret.getByteArrayAttributeValue(0x11), unwrapped.getByteArrayAttributeValue(0x11));

    // copy overrides only the attributes passed, here type 3, and keeps the rest, as the 0x162
    // check shows.
    PKCS11Object copy = secret.copy(new int[] {3}, new Object[] {"copy"});
    assertEquals("copy", copy.getStringAttributeValue(3));
    assertEquals(Boolean.TRUE, copy.getAttributeValue(0x162));
    assertTrue(secret.size() > 0 || secret.size() == -1);
    copy.destroy();

    // These four calls must all fail with code 0x54; deriveKey only has to throw, whatever its
    // code.
    int unsupported = 0x54;
    assertEquals(unsupported, assertThrows(PKCS11Exception.class, () -> session.signRecoverInit(PKCS11Mechanism.RSA_PKCS, null, rsa[1])).getCode());
    assertEquals(unsupported, assertThrows(PKCS11Exception.class, () -> session.verifyRecoverInit(PKCS11Mechanism.RSA_PKCS, null, rsa[0])).getCode());
    assertEquals(unsupported, assertThrows(PKCS11Exception.class, () -> session.digestEncryptUpdate(data, 0, 3, new byte[16], 0)).getCode());
    assertEquals(unsupported, assertThrows(PKCS11Exception.class, () -> session.getOperationState()).getCode());
    assertThrows(PKCS11Exception.class, () -> session.deriveKey(PKCS11Mechanism.SHA1_KEY_DERIVATION, null, secret,
        new int[] {0}, new Object[] {PKCS11Object.SECRET_KEY}));
    assertNull(SoftHsm.slot().getPKCS11().waitForSlotEvent(false));
    session.close();
  }

  @Test
  void compressesData() throws Exception {
    byte[] data = new byte[2000];
    Arrays.fill(data, (byte) 'a');
    // Needs no session: 2000 identical bytes must shrink below 100 and decompress back unchanged.
    byte[] compressed = card.getDataCompressed(data);
    assertTrue(compressed.length < 100);
    assertArrayEquals(data, card.getDataDecompressed(compressed));
  }
}
