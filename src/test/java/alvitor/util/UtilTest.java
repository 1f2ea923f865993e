/*
 * Checks the key, certificate and debug helpers in Util and Debug under the IAIK provider. One
 * self-signed root is built before all tests and issues the intermediate and leaf certificates the
 * chain tests sign and sort. Other cases cover converting JDK certificates to IAIK ones, merging
 * lists without duplicates, and the messages Debug's checks throw.
 */
package alvitor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvitor.CTException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UtilTest {

  /**
   * Shared by all tests and built once in setUp, so tests must not alter the root chain.
   */
  static KeyPair rootKeys;
  static X509Certificate[] root;

  static Name name(String cn) {
    Name name = new Name();
    name.addRDN(ObjectID.country, "IT");
    name.addRDN(ObjectID.commonName, cn);
    return name;
  }

  @BeforeAll
  static void setUp() {
    // The provider is registered before any key or certificate is made.
    IAIK.addAsProvider();
    rootKeys = Util.newKeyPair("RSA", 1024);
    root = Util.newCertificateChain(rootKeys, name("Root"));
  }

  @Test
  void keyPairs() {
    KeyPair byLength = Util.newKeyPair("RSA", 768);
    assertEquals(768, ((RSAPublicKey) byLength.getPublic()).getModulus().bitLength());
    // The exponent is given as bytes; {0x03} yields exponent 3, and the no-argument form gives
    // 1024 bits.
    KeyPair withExponent = Util.newKeyPair(new byte[] {0x03}, 1024);
    assertEquals(BigInteger.valueOf(3), ((RSAPublicKey) withExponent.getPublic()).getPublicExponent());
    assertEquals(1024, ((RSAPublicKey) Util.newKeyPair().getPublic()).getModulus().bitLength());
  }

  @Test
  void certificateChains() throws Exception {
    // The root is self-signed: it verifies with its own public key and its subject is "Root".
    root[0].verify(rootKeys.getPublic());
    assertEquals(name("Root"), root[0].getSubjectDN());
    KeyPair leafKeys = Util.newKeyPair("RSA", 1024);
    // Issuing with the root's private key and chain returns the new certificate followed by the
    // issuer chain, so the length is 2 and chain[1] is the root.
    X509Certificate[] chain = Util.newCertificateChain(leafKeys.getPublic(), name("Leaf"), rootKeys.getPrivate(), root);
    assertEquals(2, chain.length);
    assertEquals(root[0], chain[1]);
    chain[0].verify(rootKeys.getPublic());
    assertEquals(name("Root"), chain[0].getIssuerDN());
    assertEquals(leafKeys.getPublic(), chain[0].getPublicKey());
    assertEquals("SHA256withRSA", root[0].getSigAlgName());
    assertEquals("SHA256withRSA", chain[0].getSigAlgName());
    // Parsing the DER bytes again must give an equal certificate.
    X509Certificate again = new X509Certificate(chain[0].toByteArray());
    assertEquals(chain[0], again);
  }

  @Test
  void sortsChainsFromTheLeaf() throws Exception {
    KeyPair interKeys = Util.newKeyPair("RSA", 1024);
    X509Certificate[] inter = Util.newCertificateChain(interKeys.getPublic(), name("Inter"), rootKeys.getPrivate(), root);
    X509Certificate[] leaf = Util.newCertificateChain(Util.newKeyPair().getPublic(), name("Leaf"), interKeys.getPrivate(), inter);
    // The input is root, leaf, intermediate; sorting puts the leaf first, giving leaf,
    // intermediate, root.
    X509Certificate[] sorted = Util.sortCertificateChain(new X509Certificate[] {leaf[2], leaf[0], leaf[1]});
    assertArrayEquals(leaf, sorted);
    X509Certificate[] twoLeaves = Util.newCertificateChain(Util.newKeyPair().getPublic(), name("Other"), rootKeys.getPrivate(), root);
    // Two certificates that issue nothing, or an empty array, leave no single leaf and throw
    // CTException.
    assertThrows(CTException.class, () -> Util.sortCertificateChain(new X509Certificate[] {leaf[0], twoLeaves[0], leaf[1], root[0]}));
    assertThrows(CTException.class, () -> Util.sortCertificateChain(new X509Certificate[0]));
  }

  @Test
  void convertsCertificatesAndMergesWithoutDuplicates() throws Exception {
    Certificate jdk = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(root[0].toByteArray()));
    // The JDK certificate becomes a new IAIK object equal to the root, and a null entry stays
    // null.
    X509Certificate[] converted = Util.convertCertificates(new Certificate[] {jdk, null});
    assertNotSame(jdk, converted[0]);
    assertEquals(root[0], converted[0]);
    assertEquals(null, converted[1]);
    // The converted copy of the root and the null entry add nothing, leaving 1.
    assertEquals(1, Util.addCertsTo(root, converted).length);
  }

  @Test
  void debugChecks() {
    Debug.requireNotNull("x");
    RuntimeException e = assertThrows(RuntimeException.class, () -> Debug.requireNotNull(null, "missing"));
    assertEquals("missing", e.getMessage());
    assertThrows(RuntimeException.class, () -> Debug.requireNotEmpty(new byte[0]));
    e = assertThrows(RuntimeException.class, () -> Debug.error(new Exception("cause"), "here"));
    // Debug.error builds its message as "Error", the place, a colon, then the cause's message.
    assertEquals("Error here: cause", e.getMessage());
    assertTrue(Util.today().getTime() <= System.currentTimeMillis());
  }
}
