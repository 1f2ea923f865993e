/*
 * Builds the test PKI: a self-signed test CA made once at class load, then end-entity and sub-CA
 * certificates issued under it with chosen KeyUsage bits. Every issued certificate takes its
 * serial from one static counter, so serials differ within a run. foreignPkcs12 writes PKCS#12
 * files through the JDK key store or through the openssl command.
 */
package alvitor;

import alvitor.util.Util;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509Extensions;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;

/** Keys and certificates for the tests, made through alvitor.util.Util. */
public final class TestCertificates {

  /**
   * Must stay above CA_KEYS and CA: static fields initialize in textual order, and CA is issued
   * during that initialization, so it would otherwise read the default 0 and then have its
   * advanced counter overwritten.
   */
  private static int serial = 1;

  public static final KeyPair CA_KEYS = Util.newKeyPair(new byte[] {1, 0, 1}, 1024);
  /**
   * Self-signed: with no issuer certificate, issue reuses the CA's own name as issuer; it gets the
   * CA flag plus certificate and CRL signing.
   */
  public static final X509Certificate CA =
      issue("Test CA", CA_KEYS.getPublic(), null, CA_KEYS.getPrivate(), KeyUsage.keyCertSign | KeyUsage.cRLSign, true);

  private TestCertificates() {
  }

  public static Name name(String cn) {
    Name name = new Name();
    name.addRDN(ObjectID.country, "IT");
    name.addRDN(ObjectID.commonName, cn);
    name.addRDN(ObjectID.emailAddress, cn.replace(' ', '.').toLowerCase() + "@example.org");
    return name;
  }

  public static KeyPair keys() {
    return Util.newKeyPair(new byte[] {1, 0, 1}, 1024);
  }

  /** A certificate for cn with these KeyUsage bits, issued by issuer (null: self-signed). */
  public static X509Certificate issue(String cn, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
      int usage, boolean ca) {
    try {
      X509Extensions extensions = new X509Extensions();
      extensions.addExtension(new V3Extension("2.5.29.15", true, new KeyUsage(usage).getEncoded()));
      if (ca)
        extensions.addExtension(new V3Extension("2.5.29.19", true, new BasicConstraints(true).getEncoded()));
      // For a self-signed certificate the subject name is built again as issuer; otherwise the
      // issuer's subject DN is cast to an IAIK Name. Each call advances the serial counter.
      return Util.createCertificate(name(cn), key, issuer == null ? name(cn) : (Name) issuer.getSubjectDN(),
          issuerKey, BigInteger.valueOf(serial++), AlgorithmID.sha1WithRSAEncryption, 12, extensions);
    } catch (java.io.IOException e) {
      // Wrapped unchecked so issue can run inside static initializers such as CA's.
      throw new RuntimeException(e);
    }
  }

  /** A key pair's certificate issued by the test CA. */
  public static X509Certificate issue(String cn, KeyPair keys, int usage) {
    return issue(cn, keys.getPublic(), CA, CA_KEYS.getPrivate(), usage, false);
  }

  private static String pem(String type, byte[] der) {
    // The MIME encoder breaks lines every 64 characters but adds no separator after the last,
    // hence the explicit newline before the END line.
    return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
        + "\n-----END " + type + "-----\n";
  }

  /**
   * The key and its chain (user certificate first) in a PKCS#12 file under the password, as the JDK's
   * PKCS12 key store writes it, or as `openssl pkcs12 -export -certfile` does with the CAs in their own file.
   */
  public static byte[] foreignPkcs12(PrivateKey key, X509Certificate[] chain, String password, boolean openssl)
      throws Exception {
    if (!openssl) {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setKeyEntry("user", key, password.toCharArray(), chain);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      store.store(out, password.toCharArray());
      return out.toByteArray();
    }
    File dir = Files.createTempDirectory("openssl").toFile();
    StringBuilder cas = new StringBuilder();
    // Certificates after the user's go to ca.pem for -certfile; a one-element chain leaves it
    // empty.
    for (int i = 1; i < chain.length; i++)
      cas.append(pem("CERTIFICATE", chain[i].getEncoded()));
    Files.writeString(new File(dir, "key.pem").toPath(), pem("PRIVATE KEY", key.getEncoded()));
    Files.writeString(new File(dir, "user.pem").toPath(), pem("CERTIFICATE", chain[0].getEncoded()));
    Files.writeString(new File(dir, "ca.pem").toPath(), cas);
    Process export = new ProcessBuilder("openssl", "pkcs12", "-export", "-inkey", "key.pem", "-in", "user.pem",
        "-certfile", "ca.pem", "-passout", "pass:" + password, "-out", "user.p12")
        .directory(dir).inheritIO().start();
    if (export.waitFor() != 0)
      throw new IllegalStateException("openssl pkcs12 -export failed");
    return Files.readAllBytes(new File(dir, "user.p12").toPath());
  }

  /** A three-certificate chain: the user's certificate with these KeyUsage bits, the sub-CA's, the test CA. */
  public static X509Certificate[] threeCertificateChain(KeyPair user, KeyPair sub, int usage) {
    X509Certificate subCa =
        issue("Sub CA", sub.getPublic(), CA, CA_KEYS.getPrivate(), KeyUsage.keyCertSign | KeyUsage.cRLSign, true);
    return new X509Certificate[] {issue("Sub User", user.getPublic(), subCa, sub.getPrivate(), usage, false), subCa, CA};
  }
}
