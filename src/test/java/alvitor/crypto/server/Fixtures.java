/*
 * Holds the key pairs, certificates and key file repository shared by the crypto tests, all
 * created when the class loads, plus helpers for PKCS#12 objects and temporary paths. The static
 * fields initialize in textual order, which is the order they need: keys, then certificates issued
 * for them, then the repository that stores both.
 */
package alvitor.crypto.server;

import alvitor.TestCertificates;
import alvitor.repository.FileRepository;
import alvitor.repository.RepositoryProperties;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import org.bouncycastle.asn1.x509.KeyUsage;

/** Keys, certificates, a key file repository and PKCS#12 files shared by the crypto tests. */
final class Fixtures {

  static final byte[] TEXT = "Il documento da firmare e cifrare.\n".getBytes();
  static final KeyPair SIGN_KEYS = TestCertificates.keys();
  static final KeyPair CRYPT_KEYS = TestCertificates.keys();
  static final KeyPair OTHER_KEYS = TestCertificates.keys();
  static final X509Certificate SIGN_CERT = TestCertificates.issue("Signer", SIGN_KEYS, KeyUsage.digitalSignature);
  static final X509Certificate CRYPT_CERT =
      TestCertificates.issue("Recipient", CRYPT_KEYS, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
  /** Signs, and can unwrap keys, but lacks dataEncipherment. */
  static final X509Certificate OTHER_CERT =
      TestCertificates.issue("Other", OTHER_KEYS, KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
  static final X509Certificate[] SIGN_CHAIN = {SIGN_CERT, TestCertificates.CA};
  /**
   * Declared last because repository() stores the keys and certificates above.
   */
  static final FileRepository REPOSITORY = repository();

  private Fixtures() {
  }

  private static FileRepository repository() {
    try {
      // The temp file only reserves a unique name; it is deleted at once so nothing exists at that
      // path when openNew runs.
      File file = File.createTempFile("crypto", ".ks");
      file.delete();
      file.deleteOnExit();
      RepositoryProperties properties = new RepositoryProperties();
      // The same usage strings that FileRepositoryTest's properties() sets for signature and
      // encryption certificates.
      properties.setProperty(RepositoryProperties.USAGE_SIGN_P, "100000000");
      properties.setProperty(RepositoryProperties.USAGE_ENCIPHER_P, "001000000");
      FileRepository repository = new FileRepository(properties, file.getPath());
      repository.openNew("secret");
      // "sign" and "crypt" are stored with the test CA in their chain, "other" with its
      // certificate alone.
      repository.storePrivateKey("sign".getBytes(), SIGN_KEYS.getPrivate(), SIGN_CHAIN);
      repository.storePrivateKey("crypt".getBytes(), CRYPT_KEYS.getPrivate(), new X509Certificate[] {CRYPT_CERT, TestCertificates.CA});
      repository.storePrivateKey("other".getBytes(), OTHER_KEYS.getPrivate(), new X509Certificate[] {OTHER_CERT});
      return repository;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** The PKCS#12 of a repository entry, encrypted with "p12pass" and read back. */
  static PKCS12 pkcs12(String alias) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The export is parsed back into a PKCS12 object still protected by "p12pass", which callers
    // pass on.
    REPOSITORY.exportPKCS12(alias.getBytes(), out, "p12pass");
    return new PKCS12(new ByteArrayInputStream(out.toByteArray()));
  }

  /** The key and its three-certificate chain in bags that list the CA certificates first. */
  static PKCS12 caFirstPkcs12(KeyPair keys, X509Certificate[] chain) throws Exception {
    // Bags run CA, sub-CA, user; only the user certificate shares the key's friendly name and
    // local key ID, which ties it to the key.
    PKCS12 p12 = new PKCS12(new KeyBag(keys.getPrivate(), "user", "user".getBytes()), new CertificateBag[] {
        new CertificateBag(chain[2]), new CertificateBag(chain[1]), new CertificateBag(chain[0], "user", "user".getBytes())});
    p12.encrypt("p12pass".toCharArray());
    return p12;
  }

  static byte[] read(java.io.InputStream in) throws Exception {
    return in.readAllBytes();
  }

  static String temp(String name) throws Exception {
    // A new directory, so the returned path does not exist yet.
    File dir = Files.createTempDirectory("crypto").toFile();
    dir.deleteOnExit();
    return new File(dir, name).getPath();
  }
}
