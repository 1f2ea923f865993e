/*
 * Checks FileRepository, Pkcs12Repository, their readers and RepositoryProperties against files in
 * a JUnit temporary folder. It covers property defaults and parsing, entries that outlive close
 * and reopen, lookups filtered by key usage or by issuer and serial, pending key pairs completed
 * by issued certificates, and PKCS#12 export, import, save-as and password change. Keys and
 * certificates are made once for the class; each test builds repositories in its own folder
 * through newRepository, which always uses the password "secret".
 */
package alvitor.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvitor.TestCertificates;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileRepositoryTest {

  static KeyPair signKeys, cryptKeys;
  static X509Certificate signCert, cryptCert;

  /**
   * JUnit injects a new temporary folder for each test method, so file names never clash between
   * tests.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void setUp() {
    // Made once for the class; the fields are static because @BeforeAll runs before any instance
    // exists.
    signKeys = TestCertificates.keys();
    cryptKeys = TestCertificates.keys();
    signCert = TestCertificates.issue("Signer", signKeys, KeyUsage.digitalSignature);
    cryptCert = TestCertificates.issue("Recipient", cryptKeys, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
  }

  /** Signature certificates need digitalSignature, encryption ones keyEncipherment. */
  static RepositoryProperties properties() {
    RepositoryProperties properties = new RepositoryProperties();
    properties.setProperty(RepositoryProperties.USAGE_SIGN_P, "100000000");
    properties.setProperty(RepositoryProperties.USAGE_ENCIPHER_P, "001000000");
    // Adds a usage rule for CA certificates beyond the two the crypto fixtures set.
    properties.setProperty(RepositoryProperties.USAGE_CA_P, "000001000");
    return properties;
  }

  static List<String> aliases(Repository repository) throws Exception {
    List<String> names = new ArrayList<>();
    for (Enumeration e = repository.aliases(); e.hasMoreElements();)
      names.add(new String((byte[]) e.nextElement()));
    // Sorted, so no test depends on enumeration order; String order puts upper case first, so
    // "CA_Certificate_Chain" and "Sign_Keypair0" come before "peer".
    Collections.sort(names);
    return names;
  }

  static void assertSameKey(java.security.Key expected, java.security.Key actual) {
    // Keys are compared by encoding, since a key read back can be a different object or class than
    // the one stored.
    assertArrayEquals(expected.getEncoded(), actual.getEncoded());
  }

  FileRepository newRepository(String name) throws Exception {
    FileRepository repository = new FileRepository(properties(), dir + "/" + name);
    // openNew creates the key store under "secret", the password the tests later reopen with.
    repository.openNew("secret");
    return repository;
  }

  @Test
  void propertiesAndReaders() throws Exception {
    RepositoryProperties defaults = new RepositoryProperties();
    assertEquals("Sign_Keypair", defaults.getProperty(RepositoryProperties.SIGNATURE_ALIAS_P));
    // Boolean parsing: "si" reads as true, "KO" as false, and an unrecognized value such as
    // "maybe" falls back to the given default.
    defaults.setProperty("flag", "si");
    assertTrue(defaults.getBooleanProperty("flag", false));
    defaults.setProperty("flag", "KO");
    assertFalse(defaults.getBooleanProperty("flag", true));
    defaults.setProperty("flag", "maybe");
    assertTrue(defaults.getBooleanProperty("flag", true));
    // Both key lengths default to 2048; an absent key returns the caller's default, here 7.
    assertEquals(2048, defaults.getIntProperty(RepositoryProperties.ENCRYPTION_KEY_LENGTH_P, 0));
    assertEquals(2048, defaults.getIntProperty(RepositoryProperties.SIGNATURE_KEY_LENGTH_P, 0));
    assertEquals(7, defaults.getIntProperty("missing", 7));

    Path file = dir.resolve("repository.properties");
    Files.writeString(file, "repository.alias.encryption.current=Crypt\n");
    RepositoryProperties fromFile = new RepositoryProperties(file.toString());
    assertEquals("Crypt", fromFile.getProperty(RepositoryProperties.ENCRYPTION_ALIAS_P));
    // A file overrides only the keys it sets; the pending alias keeps its default.
    assertEquals("Pending_Crypt_Keypair", fromFile.getProperty(RepositoryProperties.PENDING_ENCRYPTION_ALIAS_P));
    Files.writeString(file, "repository.alias.encryption.pending=\n");
    // An empty pending alias is rejected when the repository is constructed, and the message names
    // the property.
    RepositoryException missing = assertThrows(RepositoryException.class,
        () -> new FileRepository(new RepositoryProperties(file.toString()), dir + "/x.ks"));
    assertTrue(missing.getMessage().contains("repository.alias.encryption.pending"));

    newRepository("a.ks");
    newRepository("b.ks");
    Files.createFile(dir.resolve("c.p12"));
    // The reader's properties come from this stream, so each repository it makes uses "Root" as CA
    // alias.
    FileRepositoryReader reader = new FileRepositoryReader(new ByteArrayInputStream("repository.alias.ca=Root\n".getBytes()));
    reader.setReaderFeatures(dir + "/", ".ks");
    // Only the two .ks files count; c.p12 has another extension.
    assertEquals(2, reader.getRepositorysNumber());
    assertTrue(reader.getInfo().contains(dir + "/"));
    FileRepository byName = (FileRepository) reader.getInstance("b.ks");
    assertEquals(dir + "/b.ks", byName.getFileName());
    assertEquals("Root", byName.CA_ALIAS);
    // getInstance by index follows the order of getAvaiableRepositorys.
    String first = reader.getAvaiableRepositorys()[0];
    assertEquals(dir + "/" + first, ((FileRepository) reader.getInstance(0)).getFileName());

    Pkcs12RepositoryReader p12 = new Pkcs12RepositoryReader(properties());
    // Several extensions can be given, separated by ';'.
    p12.setReaderFeatures(dir + "/", ".p12;.pfx");
    assertArrayEquals(new String[] {"c.p12"}, p12.getAvaiableRepositorys());
    assertTrue(p12.getInstance(0) instanceof Pkcs12Repository);
    // a folder named without the separator at its end
    reader.setReaderFeatures(dir.toString(), ".ks");
    // Without the trailing separator, the reader still builds the same path for the name.
    assertEquals(dir + "/b.ks", ((FileRepository) reader.getInstance("b.ks")).getFileName());
    p12.setReaderFeatures(dir.toString(), ".p12;.pfx");
    ((Pkcs12Repository) p12.getInstance(0)).open("secret");
  }

  @Test
  void entriesSurviveReopening() throws Exception {
    FileRepository repository = newRepository("user.ks");
    // isOpened(true) holds for a repository created or opened with its password, and is false
    // below for one opened without.
    assertTrue(repository.isOpened(true));
    repository.storeCertificate("peer".getBytes(), cryptCert);
    repository.storePrivateKey("Sign_Keypair0".getBytes(), signKeys.getPrivate(),
        new X509Certificate[] {signCert, TestCertificates.CA});
    // The CA certificate goes under the alias CA_Certificate_Chain, as the alias list after
    // reopening shows.
    repository.storeCACertificate(TestCertificates.CA);
    repository.close();

    FileRepository reopened = new FileRepository(properties(), dir + "/user.ks");
    // A wrong password fails and leaves the same object able to open with the right one.
    assertThrows(RepositoryException.class, () -> reopened.open("wrong"));
    reopened.open("secret");
    assertEquals(List.of("CA_Certificate_Chain", "Sign_Keypair0", "peer"), aliases(reopened));
    assertTrue(reopened.containsAlias("peer".getBytes()));
    assertTrue(reopened.isCertificateEntry("peer".getBytes()));
    assertTrue(reopened.isKeyEntry("Sign_Keypair0".getBytes()));
    assertFalse(reopened.isKeyEntry("peer".getBytes()));
    assertEquals(cryptCert, reopened.getX509Certificate("peer".getBytes()));
    assertEquals(TestCertificates.CA, reopened.getCACertificate());
    assertSameKey(signKeys.getPrivate(), reopened.getPrivateKey("Sign_Keypair0".getBytes()));
    assertEquals(signKeys.getPublic(), reopened.getPublicKey("Sign_Keypair0".getBytes()));
    assertArrayEquals(new X509Certificate[] {signCert, TestCertificates.CA},
        reopened.getX509CertificateChain("Sign_Keypair0".getBytes()));
    // toString lists the entries and, for a key entry, names the key algorithm.
    assertTrue(reopened.toString().contains("Sign_Keypair0 private key: algorithm RSA"));
    assertEquals(AlgorithmID.sha256WithRSAEncryption, reopened.getSignatureAlgorithm());

    FileRepository readOnly = new FileRepository(properties(), dir + "/user.ks");
    // Opened without a password, certificates can be read but private keys cannot.
    readOnly.open();
    assertFalse(readOnly.isOpened(true));
    assertEquals(cryptCert, readOnly.getX509Certificate("peer".getBytes()));
    assertThrows(RepositoryException.class, () -> readOnly.getPrivateKey("Sign_Keypair0".getBytes()));

    reopened.deleteCertificate("peer".getBytes());
    reopened.deletePrivateKey("Sign_Keypair0".getBytes());
    // Deleting both entries leaves only the CA certificate.
    assertEquals(List.of("CA_Certificate_Chain"), aliases(reopened));
  }

  @Test
  void entriesByPurposeAndByIssuer() throws Exception {
    FileRepository repository = newRepository("purpose.ks");
    repository.storePrivateKey("sign".getBytes(), signKeys.getPrivate(), new X509Certificate[] {signCert});
    repository.storePrivateKey("crypt".getBytes(), cryptKeys.getPrivate(), new X509Certificate[] {cryptCert});
    Name issuer = (Name) cryptCert.getIssuerDN();

    // The purpose getters return null, not an exception, when the entry's certificate lacks the
    // usage for that purpose.
    assertEquals(signCert, repository.getSignatureCertificate("sign".getBytes()));
    assertNull(repository.getSignatureCertificate("crypt".getBytes()));
    assertSameKey(signKeys.getPrivate(), repository.getSignatureKey("sign".getBytes()));
    assertNull(repository.getDecryptionKey("sign".getBytes()));
    // Entries are also found by their certificate's issuer name and serial, or by public key; an
    // unknown serial such as zero gives null.
    assertEquals(cryptCert, repository.getEncryptionCertificate(issuer, cryptCert.getSerialNumber()));
    assertSameKey(cryptKeys.getPrivate(), repository.getDecryptionKey(issuer, cryptCert.getSerialNumber()));
    assertNull(repository.getSignatureKey(issuer, cryptCert.getSerialNumber()));
    assertArrayEquals("crypt".getBytes(), repository.findAlias(issuer, cryptCert.getSerialNumber()));
    assertArrayEquals("sign".getBytes(), repository.findAlias(signKeys.getPublic()));
    assertNull(repository.findAlias(issuer, java.math.BigInteger.ZERO));
    assertEquals(cryptKeys.getPublic(), repository.getKeyPair(issuer, cryptCert.getSerialNumber()).getPublic());

    RepositoryProperties strict = properties();
    // With check-all on for encryption, the certificate's bits must match the rule exactly:
    // cryptCert carries dataEncipherment beyond keyEncipherment, so it is refused, while the
    // default repository accepts it.
    strict.setProperty(RepositoryProperties.USAGE_ENCIPHER_CHECKALL_P, "yes");
    FileRepository checkAll = new FileRepository(strict, dir + "/purpose.ks");
    checkAll.open("secret");
    assertNull(checkAll.getEncryptionCertificate("crypt".getBytes()));
    assertFalse(checkAll.isValidForEncryption(cryptCert.getKeyUsage()));
    assertTrue(repository.isValidForEncryption(cryptCert.getKeyUsage()));
    // A null key usage is not valid for signing.
    assertTrue(repository.isValidForSignature(null) == false);
  }

  @Test
  void pendingKeysGetTheirIssuedChain() throws Exception {
    FileRepository repository = newRepository("pending.ks");
    // The numbered form stores the key under Pending_Sign_Keypair0; the alias forms use the names
    // given.
    KeyPair first = repository.generateKeyPair(1);
    KeyPair second = repository.generateRSAKeyPair("Pending_Sign_Keypair1".getBytes(), new byte[] {3}, 512);
    repository.generateKeyPair("other".getBytes(), "RSA", 512);
    assertEquals(List.of("Pending_Sign_Keypair0", "Pending_Sign_Keypair1", "other"), aliases(repository));
    // A pending entry has a key but no certificate, so the certificate getters return null and
    // both exports throw.
    assertNull(repository.getX509Certificate("Pending_Sign_Keypair0".getBytes()));
    assertNull(repository.getX509CertificateChain("Pending_Sign_Keypair0".getBytes()));
    assertEquals(first.getPublic(), repository.getPublicKey("Pending_Sign_Keypair0".getBytes()));
    assertThrows(RepositoryException.class, () -> repository.exportPKCS12("Pending_Sign_Keypair0".getBytes()));
    assertThrows(RepositoryException.class,
        () -> repository.exportPKCS12("Pending_Sign_Keypair0".getBytes(), new ByteArrayOutputStream(), "p12pass"));

    X509Certificate issued = TestCertificates.issue("First", first, KeyUsage.digitalSignature);
    // The issued chain for pending number 1 turns Pending_Sign_Keypair0 into Sign_Keypair0, usable
    // as a signature key.
    repository.updatePendingKeypair(1, new X509Certificate[] {issued, TestCertificates.CA});
    X509Certificate other = TestCertificates.issue("Second", second, KeyUsage.digitalSignature);
    // With an alias, the remaining pending entry, whose key this certificate holds, ends up under
    // "chosen".
    repository.updatePendingKeypair("chosen".getBytes(), new X509Certificate[] {other});
    assertEquals(List.of("Sign_Keypair0", "chosen", "other"), aliases(repository));
    assertArrayEquals(new X509Certificate[] {issued, TestCertificates.CA},
        repository.getX509CertificateChain("Sign_Keypair0".getBytes()));
    assertSameKey(first.getPrivate(), repository.getSignatureKey("Sign_Keypair0".getBytes()));
    // With no pending entry left and a certificate for another key, this update fails.
    assertThrows(RepositoryException.class,
        () -> repository.updatePendingKeypair(1, new X509Certificate[] {cryptCert}));

    // "other" came from generateKeyPair with an alias and is not pending; storeCertificateChain
    // gives it a certificate for its own key.
    repository.storeCertificateChain("other".getBytes(),
        new X509Certificate[] {TestCertificates.issue("Other", repository.getKeyPair("other".getBytes()), KeyUsage.digitalSignature)});
    assertNotNull(repository.getX509Certificate("other".getBytes()));
  }

  @Test
  void pkcs12ExportImportAndPasswords() throws Exception {
    FileRepository repository = newRepository("keys.ks");
    repository.storePrivateKey("crypt".getBytes(), cryptKeys.getPrivate(), new X509Certificate[] {cryptCert, TestCertificates.CA});

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Exported under "p12pass" and written to a file, which Pkcs12Repository opens with that
    // password and shows under the same alias.
    repository.exportPKCS12("crypt".getBytes(), out, "p12pass");
    Files.write(dir.resolve("crypt.p12"), out.toByteArray());
    Pkcs12Repository p12 = new Pkcs12Repository(properties(), dir + "/crypt.p12");
    p12.open("p12pass");
    assertEquals(List.of("crypt"), aliases(p12));
    assertSameKey(cryptKeys.getPrivate(), p12.getPrivateKey("crypt".getBytes()));

    FileRepository copy = newRepository("copy.ks");
    // Each import stores key and chain under the alias given; the second takes the export made
    // without a password and succeeds with "unused" passed as password.
    copy.importPKCS12(new ByteArrayInputStream(out.toByteArray()), "p12pass", "imported".getBytes());
    copy.importPKCS12(repository.exportPKCS12("crypt".getBytes()), "unused", "again".getBytes());
    assertArrayEquals(new X509Certificate[] {cryptCert, TestCertificates.CA}, copy.getX509CertificateChain("imported".getBytes()));
    assertSameKey(cryptKeys.getPrivate(), copy.getPrivateKey("again".getBytes()));
    // A wrong password for the password-protected PKCS#12 fails.
    assertThrows(RepositoryException.class,
        () -> copy.importPKCS12(new ByteArrayInputStream(out.toByteArray()), "wrong", "x".getBytes()));

    // saveAs writes a copy under a new password and refuses a path that already exists.
    repository.saveAs(dir + "/saved.ks", "other");
    assertThrows(RepositoryException.class, () -> repository.saveAs(dir + "/saved.ks", "other"));
    FileRepository saved = new FileRepository(properties(), dir + "/saved.ks");
    saved.open("other");
    assertSameKey(cryptKeys.getPrivate(), saved.getPrivateKey("crypt".getBytes()));

    // changePassword checks the old password first; afterwards the file opens with the new one.
    assertThrows(RepositoryException.class, () -> repository.changePassword("wrong", "new"));
    repository.changePassword("secret", "new");
    FileRepository changed = new FileRepository(properties(), dir + "/keys.ks");
    changed.open("new");
    assertSameKey(cryptKeys.getPrivate(), changed.getPrivateKey("crypt".getBytes()));
    assertTrue(new File(dir + "/keys.ks").length() > 0);
  }
}
