/*
 * Tests a repository that keeps keys and certificate chains in a password-protected PKCS#12 file.
 * Each test writes user.p12 in a fresh temporary directory and proves persistence by building a
 * second repository on the same path and opening it with `open(password)`. The tests cover a
 * stored key with its chain, a pending key pair that later receives its chain, and files written
 * by other tools. Those foreign files are opened directly and also imported into both a
 * `FileRepository` and a `Pkcs12Repository`.
 */
package alvitor.repository;

import static alvitor.repository.FileRepositoryTest.aliases;
import static alvitor.repository.FileRepositoryTest.assertSameKey;
import static alvitor.repository.FileRepositoryTest.properties;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvitor.TestCertificates;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class Pkcs12RepositoryTest {

  @TempDir
  Path dir;

  /**
   * Builds a separate repository on user.p12 and opens it, so every assertion made through it
   * reads what an earlier repository saved to disk.
   */
  Pkcs12Repository open(String password) throws Exception {
    Pkcs12Repository repository = new Pkcs12Repository(properties(), dir + "/user.p12");
    repository.open(password);
    return repository;
  }

  @Test
  void oneKeyWithItsChain() throws Exception {
    KeyPair keys = TestCertificates.keys();
    X509Certificate cert = TestCertificates.issue("P12 User", keys, KeyUsage.digitalSignature);
    Pkcs12Repository repository = new Pkcs12Repository(properties(), dir + "/user.p12");
    repository.openNew("secret");
    // Right after `openNew` nothing has been stored, so the repository does not yet report itself
    // opened, and `open()` without a password fails.
    assertFalse(repository.isOpened(false));
    assertFalse(repository.isKeyEntry("mine".getBytes()));
    assertFalse(repository.containsAlias("mine".getBytes()));
    assertNull(repository.getPrivateKey("mine".getBytes()));
    assertThrows(RepositoryException.class, () -> repository.open());
    // The chain is given CA first, yet it is read back leaf first further down, so the stored
    // order does not follow the argument order.
    repository.storePrivateKey("mine".getBytes(), keys.getPrivate(), new X509Certificate[] {TestCertificates.CA, cert});
    // Storing the first key is what makes the repository count as opened.
    assertTrue(repository.isOpened(false));

    Pkcs12Repository reopened = open("secret");
    assertEquals(List.of("mine"), aliases(reopened));
    assertTrue(reopened.containsAlias("mine".getBytes()));
    assertFalse(reopened.containsAlias("other".getBytes()));
    assertTrue(reopened.isKeyEntry("mine".getBytes()));
    assertFalse(reopened.isCertificateEntry("mine".getBytes()));
    assertSameKey(keys.getPrivate(), reopened.getPrivateKey("mine".getBytes()));
    assertNull(reopened.getPrivateKey("other".getBytes()));
    assertEquals(keys.getPublic(), reopened.getPublicKey("mine".getBytes()));
    assertEquals(keys.getPublic(), reopened.getKeyPair("mine".getBytes()).getPublic());
    assertArrayEquals(new X509Certificate[] {cert, TestCertificates.CA}, reopened.getX509CertificateChain("mine".getBytes()));
    // Looks the certificate up by the issuer name and serial number that appear in a signature.
    assertEquals(cert, reopened.getSignatureCertificate((iaik.asn1.structures.Name) cert.getIssuerDN(), cert.getSerialNumber()));
    assertTrue(reopened.toString().contains("alias: mine"));
    // This repository rejects a certificate stored without a key under a new alias.
    assertThrows(RepositoryException.class, () -> reopened.storeCertificate("x".getBytes(), cert));
    assertEquals(AlgorithmID.sha256WithRSAEncryption, reopened.getSignatureAlgorithm());
    // a wrong password, then the right one, on the same repository
    Pkcs12Repository retried = new Pkcs12Repository(properties(), dir + "/user.p12");
    assertThrows(RepositoryException.class, () -> retried.open("wrong"));
    retried.open("secret");
    assertTrue(retried.isKeyEntry("mine".getBytes()));

    reopened.changePassword("secret", "changed");
    // Runs after the password change, so the save must use the new password; the chain of one
    // certificate replaces the two-certificate chain.
    reopened.storeCertificateChain("mine".getBytes(), new X509Certificate[] {cert});
    Pkcs12Repository changed = open("changed");
    assertArrayEquals(new X509Certificate[] {cert}, changed.getX509CertificateChain("mine".getBytes()));

    changed.deletePrivateKey("mine".getBytes());
    // Deleting the only entry leaves the file empty (length 0) rather than removing it.
    assertEquals(0, new File(dir + "/user.p12").length());
  }

  @Test
  void pendingKeyGetsItsChain() throws Exception {
    Pkcs12Repository repository = new Pkcs12Repository(properties(), dir + "/user.p12");
    repository.openNew("secret");
    // With argument 0 the new pair is filed under Pending_Crypt_Keypair0 and has no certificate
    // yet.
    KeyPair keys = repository.generateKeyPair(0);
    assertEquals(List.of("Pending_Crypt_Keypair0"), aliases(repository));
    assertNull(repository.getX509Certificate("Pending_Crypt_Keypair0".getBytes()));

    X509Certificate cert = TestCertificates.issue("P12 Crypt", keys, KeyUsage.keyEncipherment);
    // Passing the same index attaches the chain and renames the entry, dropping the Pending_
    // prefix, as the reopened aliases show.
    repository.updatePendingKeypair(0, new X509Certificate[] {cert, TestCertificates.CA});
    Pkcs12Repository reopened = open("secret");
    assertEquals(List.of("Crypt_Keypair0"), aliases(reopened));
    assertSameKey(keys.getPrivate(), reopened.getDecryptionKey("Crypt_Keypair0".getBytes()));
  }

  /** A key with a three-certificate chain, saved by the JDK's PKCS12 key store and by openssl -certfile. */
  @ParameterizedTest
  @ValueSource(booleans = {false, true})
  void opensAndImportsFilesOfOtherTools(boolean openssl) throws Exception {
    KeyPair keys = TestCertificates.keys();
    X509Certificate[] chain = TestCertificates.threeCertificateChain(keys, TestCertificates.keys(), KeyUsage.digitalSignature);
    byte[] file = TestCertificates.foreignPkcs12(keys.getPrivate(), chain, "p12pass", openssl);
    Files.write(dir.resolve("user.p12"), file);
    Pkcs12Repository foreign = open("p12pass");
    // Other tools pick their own alias, so the test takes the first one it finds instead of naming
    // it.
    byte[] alias = (byte[]) foreign.aliases().nextElement();
    assertArrayEquals(chain, foreign.getX509CertificateChain(alias));
    assertSameKey(keys.getPrivate(), foreign.getPrivateKey(alias));

    FileRepository ks = new FileRepository(properties(), dir + "/copy.ks");
    ks.openNew("secret");
    Pkcs12Repository p12 = new Pkcs12Repository(properties(), dir + "/copy.p12");
    p12.openNew("secret");
    // Runs the same import and checks on both repository kinds, each with its own target file.
    for (Repository copy : new Repository[] {ks, p12}) {
      copy.importPKCS12(new ByteArrayInputStream(file), "p12pass", "imported".getBytes());
      assertArrayEquals(chain, copy.getX509CertificateChain("imported".getBytes()));
      assertSameKey(keys.getPrivate(), copy.getPrivateKey("imported".getBytes()));
      assertThrows(RepositoryException.class,
          () -> copy.importPKCS12(new ByteArrayInputStream(file), "wrong", "x".getBytes()));
    }
  }
}
