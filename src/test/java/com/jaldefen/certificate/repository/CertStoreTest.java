/*
 * Tests the certificate store without a card: folder layout and reloading, adding, searching,
 * moving and deleting certificates, the password-sealed variant, CRL storage, the index lock and
 * the log. It also tests the HMAC controller and the Utils helpers. setUp issues two certificates
 * once for the whole class. Each test builds a store under its own temporary directory and reads
 * it back through reopen(), the same sequence used to load a saved store.
 */
package com.jaldefen.certificate.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvitor.TestCertificates;
import com.jaldefen.interfaces.IntPassword;
import iaik.x509.X509Certificate;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Arrays;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertStoreTest {

  /**
   * Both are issued from one key pair but differ in subject and key usage, so their encodings
   * differ and the store gives them different ids.
   */
  static X509Certificate signing, encryption;

  @TempDir
  Path dir;

  /**
   * Always gives back the same text and ignores errors, so a wrong password is never followed by a
   * retry.
   */
  static IntPassword password(String text) {
    return new IntPassword() {
      public boolean init() {
        return true;
      }

      public String getPassword() {
        return text;
      }

      public void passwordError() {
      }

      public boolean destroy() {
        return true;
      }
    };
  }

  @BeforeAll
  static void setUp() throws Exception {
    KeyPair keys = TestCertificates.keys();
    signing = TestCertificates.issue("alice", keys, KeyUsage.digitalSignature);
    encryption = TestCertificates.issue("bob", keys, KeyUsage.keyEncipherment);
  }

  /**
   * Ends with a slash because the expected paths are built by appending "CA", "index.lock" and
   * certificate ids straight onto it.
   */
  String root() {
    return dir.toString() + "/store/";
  }

  /**
   * A new object each time, so every check reads what was written to disk and nothing held in
   * memory by an earlier instance.
   */
  CertStore reopen() throws Exception {
    CertStore store = new CertStore();
    store.setRoot(root());
    store.loadCertStore();
    store.load();
    return store;
  }

  @Test
  void openStoreIsLaidOutAndReopens() throws Exception {
    // The constructor alone creates the four location folders.
    new CertStore(root());
    for (String part : new String[] {"CA", "trusted", "untrusted", "crl"})
      assertTrue(new File(root() + part).isDirectory());
    CertStore store = reopen();
    assertEquals(CertStore.NO_IC, store.getIntegrityControlMethod());
    assertEquals(CertStore.SIGNATURE_OPTION_NEVER_SIGN, store.getSignatureOption());
    assertNotNull(store.getCreationDate());
    assertEquals("0.0.2", store.getVersion());
    assertEquals(0, store.getSize());
    // Creating a store a second time on the same root throws.
    CertStoreException e = assertThrows(CertStoreException.class, () -> new CertStore(root()));
    assertEquals(9, e.getErrorNumber());
  }

  @Test
  void certificatesAreKeptSearchedAndMoved() throws Exception {
    CertStore store = new CertStore(root());
    String alice = store.addX509(signing, CertStore.CA);
    String bob = store.addX509(encryption, CertStore.UNTRUSTED);
    // The same certificate added again, even under another location, gives null instead of a
    // second id.
    assertNull(store.addX509(signing, CertStore.TRUSTED));
    // The id is computed from the certificate's encoded bytes.
    assertEquals(store.getUniqueID(signing.toByteArray()), alice);
    store.save();

    store = reopen();
    assertEquals(2, store.getSize());
    assertEquals(signing, store.getX509(alice));
    assertTrue(store.containsCertificate(bob));
    assertArrayEquals(new String[] {alice}, store.getCertificates(CertStore.SUBJECT_DN, store.getCertificateSubject(alice)));
    assertArrayEquals(new String[] {bob}, store.getCertificates(CertStore.EMAIL, "bob@example.org"));
    assertArrayEquals(new String[] {alice}, store.getCertificates(CertStore.TYPE, Integer.valueOf(CertStore.CA)));
    // Key usage is searched with a nine-flag array in X.509 bit order; flag 0 is digitalSignature,
    // the usage alice was issued with.
    boolean[] digitalSignature = new boolean[9];
    digitalSignature[0] = true;
    assertArrayEquals(new String[] {alice}, store.getCertificates(CertStore.KEY_USAGE, digitalSignature));
    assertTrue(Arrays.equals(digitalSignature, store.getCertificateKeyUsage(alice)));
    assertEquals("alice@example.org", store.getCertificateEmail(alice));
    assertEquals(4, store.getInfos(alice).size());
    // A certificate's file lies in the folder of its location and is named by its id.
    assertEquals(root() + "CA/" + alice, store.getCertificatePath(alice));

    assertTrue(store.moveX509(bob, CertStore.TRUSTED));
    // The move is already visible to a new reload without a call to save.
    assertEquals(CertStore.TRUSTED, reopen().getCertificateLocation(bob));
    assertTrue(store.deleteX509(alice));
    assertFalse(store.deleteX509(alice));
    store.save();
    assertArrayEquals(new String[] {bob}, reopen().getCertificates());

    // a move that fails leaves the index unlocked
    new File(store.getCertificatePath(bob)).delete();
    // The copy is needed because the lambda may only capture an effectively final variable, and
    // store has been reassigned.
    CertStore failing = store;
    assertThrows(CertStoreException.class, () -> failing.moveX509(bob, CertStore.UNTRUSTED));
    // A move that throws must still remove the lock file under the root.
    assertFalse(new File(root() + "index.lock").exists());
  }

  @Test
  void passwordStoreSealsCertificates() throws Exception {
    byte[] challenge = "challenge".getBytes();
    CertStore store = new CertStore(root(), challenge, password("secret"), CertStore.SIGNATURE_OPTION_SIGN_CA_ONLY);
    String id = store.addX509(signing, CertStore.CA);
    store.save();

    store = reopen();
    assertEquals(CertStore.MAC, store.getIntegrityControlMethod());
    // A reloaded store knows its method is MAC but has no controller until
    // setHmacIntegrityController is called, so signing throws.
    assertThrows(CertStoreException.class, () -> reopen().signCertificate(id, "secret"));
    store.setHmacIntegrityController();
    assertTrue(store.exists());
    // Ownership can be proven with an IntPassword or with a plain String.
    assertTrue(store.verifyOwnership(password("secret"), challenge));
    assertFalse(store.verifyOwnership("wrong", challenge));

    assertFalse(store.isSigned(id));
    assertTrue(store.signCertificate(id, password("secret")));
    assertTrue(store.isSigned(id));
    // Another reloaded instance rejects a second signature, which shows the first signature was
    // saved to disk.
    CertStoreException twice = assertThrows(CertStoreException.class, () -> reopenWithHmac().signCertificate(id, "secret"));
    assertEquals(27, twice.getErrorNumber());
    assertTrue(store.verifyCertificateSignature(id, "secret"));
    assertFalse(store.verifyCertificateSignature(id, password("wrong")));
    assertTrue(store.deleteX509Signature(id));
    assertFalse(store.isSigned(id));
  }

  CertStore reopenWithHmac() throws Exception {
    CertStore store = reopen();
    store.setHmacIntegrityController();
    return store;
  }

  @Test
  void crlsAreKeptAsBytes() throws Exception {
    CertStore store = new CertStore(root());
    // The CRL id is made from the distribution-point URL.
    String id = store.getCRLuniqueID("http://127.0.0.1/ca.crl");
    assertEquals(40, id.length());
    // The bytes are stored as given and not parsed, so even three arbitrary bytes are kept and
    // returned unchanged.
    assertTrue(store.addCRL(id, new byte[] {1, 2, 3}));
    assertArrayEquals(new byte[] {1, 2, 3}, store.getCRL(id));
    assertTrue(store.deleteCRL(id));
    assertFalse(store.deleteCRL(id));
    // After deletion, reading the CRL throws instead of returning null.
    assertEquals(32, assertThrows(CertStoreException.class, () -> store.getCRL(id)).getErrorNumber());
  }

  @Test
  void locksLogsAndClears() throws Exception {
    CertStore store = new CertStore(root());
    File lock = new File(root() + "index.lock");
    assertTrue(store.lock());
    assertTrue(lock.exists());
    store.unlock();
    assertFalse(lock.exists());
    // A FileLocker on root plus "index" uses the same index.lock file as the store, so a second
    // locker fails while the first one holds it.
    FileLocker locker = new FileLocker(root() + "index");
    assertTrue(locker.lock(1));
    assertTrue(lock.exists());
    assertFalse(new FileLocker(root() + "index").lock(1));
    assertTrue(locker.unlock());
    assertFalse(lock.exists());

    String log = dir + "/store.log";
    store.setLogFile(log);
    store.setAppName("app");
    store.addX509(signing, CertStore.TRUSTED);
    // With a null file the current log is kept, and the text is appended as it is, followed by a
    // newline.
    store.setLogFile(null, "raw line");
    String text = Files.readString(Path.of(log));
    assertTrue(text.contains(" app: "));
    assertTrue(text.endsWith("raw line\n"));

    // Empties the root completely, including the location folders.
    assertTrue(CertStore.clearDirectories(root()));
    assertEquals(0, new File(root()).list().length);
  }

  @Test
  void hmacSignsAndVerifies() throws Exception {
    // The MAC is 20 bytes and the same for the same input; a different key or a changed document
    // fails verification, and a null key throws.
    HmacIntegrityController hmac = new HmacIntegrityController();
    byte[] document = "document".getBytes();
    byte[] mac = hmac.sign(document, "secret");
    assertEquals(20, mac.length);
    assertArrayEquals(mac, hmac.sign(document, "secret"));
    assertTrue(hmac.verify(document, mac, "secret"));
    assertFalse(hmac.verify(document, mac, "other"));
    assertFalse(hmac.verify("changed".getBytes(), mac, "secret"));
    IntegrityControllerException e = assertThrows(IntegrityControllerException.class, () -> hmac.sign(document, null));
    assertEquals(IntegrityControllerException.ICE_NULL_PARAMETER, e.getErrorNumber());
  }

  @Test
  void utilsHelpers() throws Exception {
    // Each byte becomes two upper-case hex digits, for example {0, 0xa0, 0xff} becomes "00A0FF";
    // the second check uses the standard SHA-1 test value for "abc".
    assertEquals("00A0FF", Utils.toString(new byte[] {0, (byte) 0xa0, (byte) 0xff}));
    assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", Utils.toString(Utils.makeHash("abc".getBytes(), "SHA1")));
    // An unknown algorithm name gives null instead of an exception.
    assertNull(Utils.makeHash("abc".getBytes(), "NONE"));
    String file = dir + "/buf";
    assertTrue(Utils.buf2File(new byte[] {4, 5}, file));
    assertArrayEquals(new byte[] {4, 5}, Utils.file2Buf(file));
    // file2Buf gives null for a missing file, while file2X509 throws for a missing file and for
    // bytes that are not a certificate.
    assertNull(Utils.file2Buf(dir + "/missing"));
    Utils.buf2File(signing.toByteArray(), file);
    assertEquals(signing, Utils.file2X509(file));
    assertEquals(CertStoreException.REP_CANNOT_READ_CERT_FILE,
        assertThrows(CertStoreException.class, () -> Utils.file2X509(dir + "/missing")).getErrorNumber());
    Utils.buf2File(new byte[] {4, 5}, file);
    assertEquals(CertStoreException.REP_BAD_CERTIFICATE_FORMAT,
        assertThrows(CertStoreException.class, () -> Utils.file2X509(file)).getErrorNumber());
  }
}
