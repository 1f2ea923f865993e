/*
 * Tests `TrustManagerWrapper`, which keeps trusted certificates, their policies and CRLs in
 * password-protected files under a base path. The certificates are built once for the class. Each
 * test starts from files made empty in a temporary directory, with the test CA, signer, recipient
 * and revoked added under the standard policy and a CRL named "local" that revokes `revoked`. The
 * tests cover reopening and passwords, trust, validity and revocation status, and lookup and
 * chaining. They also cover CRLs downloaded from a local JDK HTTP server and an in-memory
 * UnboundID LDAP server, and password changes.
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
import alvitor.util.Util;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import iaik.apps.trustmanager.RevocationStatus;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrustManagerWrapperTest {

  /**
   * The same secret as the "trust" string passed to `changePassword` further down.
   */
  static final char[] PASSWORD = "trust".toCharArray();
  /**
   * Static because the key generation happens only once, in `certificates()`.
   */
  static X509Certificate signer, recipient, revoked, expired, stranger, subCa, subUser;
  static KeyPair subKeys;

  @TempDir
  Path dir;
  String path;
  TrustManagerWrapper wrapper;

  @BeforeAll
  static void certificates() {
    signer = TestCertificates.issue("Trusted Signer", TestCertificates.keys(), KeyUsage.digitalSignature);
    recipient = TestCertificates.issue("Trusted Recipient", TestCertificates.keys(), KeyUsage.keyEncipherment);
    revoked = TestCertificates.issue("Revoked", TestCertificates.keys(), KeyUsage.digitalSignature);
    KeyPair keys = TestCertificates.keys();
    // Issued by the test CA with its own serial; the tests below find it not valid under any
    // policy.
    expired = Util.createCertificate(TestCertificates.name("Expired"), keys.getPublic(),
        (Name) TestCertificates.CA.getSubjectDN(), TestCertificates.CA_KEYS.getPrivate(), BigInteger.valueOf(900),
        AlgorithmID.sha1WithRSAEncryption, -1);
    // Comes from `Util.newCertificateChain` rather than from the test CA, so no chain to a trusted
    // root is found for it.
    stranger = Util.newCertificateChain(keys, TestCertificates.name("Stranger"))[0];
    subKeys = TestCertificates.keys();
    // Element 0 is the user certificate and element 1 its intermediate CA; `subKeys` is that
    // intermediate's key pair, used to sign the sub-CA CRL.
    X509Certificate[] chain = TestCertificates.threeCertificateChain(TestCertificates.keys(), subKeys, KeyUsage.digitalSignature);
    subUser = chain[0];
    subCa = chain[1];
  }

  /** A CRL of the test CA that lists these serial numbers. */
  static byte[] crl(BigInteger... serials) throws Exception {
    return crl(TestCertificates.CA, TestCertificates.CA_KEYS.getPrivate(), serials);
  }

  /**
   * Builds and signs a CRL for any issuer and key. Its issuer name is the issuer certificate's
   * subject, its next update is 86400000 ms (24 h) after now, and each serial is listed with
   * reason keyCompromise.
   */
  static byte[] crl(X509Certificate issuer, PrivateKey key, BigInteger... serials) throws Exception {
    X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), new Date());
    builder.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
    for (BigInteger serial : serials)
      builder.addCRLEntry(serial, new Date(), CRLReason.keyCompromise);
    return builder.build(new JcaContentSignerBuilder("SHA1withRSA").build(key)).getEncoded();
  }

  @BeforeEach
  void emptyFiles() throws Exception {
    path = dir + "/env";
    // `makeEmptyFiles` must succeed without an error message before any certificate is added.
    wrapper = TrustManagerWrapper.makeEmptyFiles(path, PASSWORD);
    assertNotNull(wrapper);
    assertNull(wrapper.getErrorMessage());
    wrapper.addCertificateWithStandardPolicy(TestCertificates.CA);
    wrapper.addCertificateWithStandardPolicy(signer);
    wrapper.addCertificateWithStandardPolicy(recipient);
    wrapper.addCertificateWithStandardPolicy(revoked);
    // Registered under the name "local"; adding another CRL under that name replaces it, as one
    // later test relies on.
    wrapper.addCRL(new X509CRL(new ByteArrayInputStream(crl(revoked.getSerialNumber()))), "local");
  }

  @Test
  void filesOpenOnlyWithTheirPassword() throws Exception {
    wrapper.save();
    assertNull(new TrustManagerWrapper(path, PASSWORD).getErrorMessage());
    // A refused open leaves the password and the folder of the open environment in use.
    assertTrue(new TrustManagerWrapper(path, "other".toCharArray()).getErrorMessage().endsWith("Wrong Password"));
    wrapper.addCertificate(stranger);
    wrapper.save();
    assertNull(new TrustManagerWrapper(path, PASSWORD).getErrorMessage());
    // A folder with no files gives a read error, and a later save of the open wrapper must not
    // create that folder.
    assertTrue(new TrustManagerWrapper(dir + "/none", PASSWORD).getErrorMessage().endsWith("Errore reading TrustManager Files"));
    wrapper.addCertificate(stranger);
    wrapper.save();
    assertFalse(new File(dir + "/none").exists());
    // The constructor that takes only the path also opens the saved files without error.
    assertNull(new TrustManagerWrapper(path).getErrorMessage());
  }

  @Test
  void trustFollowsTheChainAndThePolicy() throws Exception {
    assertTrue(wrapper.isTrustedCert(signer));
    assertTrue(wrapper.isTrust(signer));
    assertTrue(wrapper.isTrust(TestCertificates.CA));
    assertTrue(wrapper.isValidCert(signer));
    assertTrue(wrapper.isValidTrustedCert(signer));
    assertEquals(RevocationStatus.NOT_REVOKED, wrapper.getRevocationStatus(signer).status);
    assertTrue(wrapper.isSignatureCert(signer));
    assertFalse(wrapper.isEncryptionCert(signer));
    assertTrue(wrapper.isEncryptionCert(recipient));

    assertEquals(RevocationStatus.REVOKED, wrapper.getRevocationStatus(revoked).status);
    assertFalse(wrapper.isValidCert(revoked));
    // Revocation makes a certificate not valid, but it stays in the trusted set.
    assertTrue(wrapper.isTrustedCert(revoked));
    wrapper.addCertificateWithStandardPolicy(expired);
    assertFalse(wrapper.isValidCert(expired));
    assertFalse(wrapper.isTrustedCert(expired));
    // The expired certificate becomes trusted only as fully trusted, and even then is still not
    // valid and trusted.
    wrapper.addFullyTrustedCertificate(expired);
    assertTrue(wrapper.isTrustedCert(expired));
    assertFalse(wrapper.isValidTrustedCert(expired));

    // Added without a policy, stranger is neither trusted nor chainable; added with no CRL check
    // it becomes trusted and valid, with status NOT_CHECKED.
    wrapper.addCertificate(stranger);
    assertFalse(wrapper.isTrustedCert(stranger));
    assertFalse(wrapper.isTrust(stranger));
    assertFalse(wrapper.isSignatureCert(stranger));
    assertThrows(RepositoryException.class, () -> wrapper.getCertificateChain(stranger));
    wrapper.addCertificateNoCRL(stranger);
    assertTrue(wrapper.isTrustedCert(stranger));
    assertTrue(wrapper.isValidCert(stranger));
    assertEquals(RevocationStatus.NOT_CHECKED, wrapper.getRevocationStatus(stranger).status);
    assertFalse(wrapper.isTrustedCert(null));
  }

  @Test
  void aCaRevokedByItsIssuerBreaksTheChain() throws Exception {
    wrapper.addCertificateWithStandardPolicy(subCa);
    wrapper.addCertificateWithStandardPolicy(subUser);
    // The sub-CA's empty CRL allows its user to be valid and trusted.
    wrapper.addCRL(new X509CRL(new ByteArrayInputStream(crl(subCa, subKeys.getPrivate()))), "sub");
    assertTrue(wrapper.isValidTrustedCert(subUser));
    // Replacing "local" with a CRL that also revokes the sub-CA breaks every chain through it, so
    // its user is no longer trusted.
    wrapper.addCRL(new X509CRL(new ByteArrayInputStream(crl(revoked.getSerialNumber(), subCa.getSerialNumber()))), "local");
    assertFalse(wrapper.isTrustedCert(subUser));
    assertFalse(wrapper.isValidTrustedCert(subUser));
  }

  @Test
  void certificatesAreFoundAndChained() throws Exception {
    // A null element in the array is accepted alongside a real certificate.
    wrapper.addCertificates(new X509Certificate[] {stranger, null});
    // Finds certificates by e-mail address or by subject name; an unknown address gives an empty
    // array, not null.
    assertArrayEquals(new X509Certificate[] {signer}, wrapper.getCertificates("trusted.signer@example.org"));
    assertArrayEquals(new X509Certificate[] {recipient}, wrapper.getCertificates((Name) recipient.getSubjectDN()));
    assertEquals(0, wrapper.getCertificates("nobody@example.org").length);
    assertArrayEquals(new X509Certificate[] {signer, TestCertificates.CA}, wrapper.getCertificateChain(signer));

    // a CA whose key may encipher is no encryption certificate, and has no flag
    wrapper.addCertificateWithStandardPolicy(TestCertificates.issue("Enciphering CA", TestCertificates.keys().getPublic(),
        TestCertificates.CA, TestCertificates.CA_KEYS.getPrivate(), KeyUsage.keyCertSign | KeyUsage.keyEncipherment, true));
    assertArrayEquals(new X509Certificate[] {recipient}, wrapper.getEncyptionCertificates());
    assertArrayEquals(new X509Certificate[] {recipient}, wrapper.getEncyptionCertificatesAndEnv());
    assertArrayEquals(new boolean[] {true}, wrapper.getCertificatesEnv());
    assertArrayEquals(new boolean[] {true}, wrapper.getEncyptionCertificatesEnv());
  }

  @Test
  void crlsDownloadOverHttpAndLdap() throws Exception {
    byte[] newer = crl(revoked.getSerialNumber(), signer.getSerialNumber());
    // Port 0 lets the system choose a free port, which is then read back for the URL.
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    http.createContext("/ca.crl", exchange -> {
      exchange.sendResponseHeaders(200, newer.length);
      exchange.getResponseBody().write(newer);
      exchange.close();
    });
    http.start();
    try {
      String url = "http://127.0.0.1:" + http.getAddress().getPort();
      wrapper.downloadCrlOverHttp(url + "/ca.crl");
      assertEquals(RevocationStatus.REVOKED, wrapper.getRevocationStatus(signer).status);
      // The server has no context for this path, so the download must fail with a
      // `RepositoryException`.
      assertThrows(RepositoryException.class, () -> wrapper.downloadCrlOverHttp(url + "/missing.crl"));
    } finally {
      http.stop(0);
    }

    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
    // A null schema turns off schema checking, so the certificationAuthority entries with binary
    // CRL attributes below are accepted as written.
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
    InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
    ldap.startListening();
    try {
      ldap.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
      Entry ca = new Entry("cn=Test CA,dc=example,dc=org");
      ca.addAttribute("objectClass", "certificationAuthority");
      // An empty CRL from the test CA; once downloaded it replaces the HTTP CRL, so signer is no
      // longer revoked.
      ca.addAttribute("certificateRevocationList;binary", crl());
      ldap.add(ca);
      Entry sub = new Entry("cn=Sub CA,dc=example,dc=org");
      sub.addAttribute("objectClass", "certificationAuthority");
      sub.addAttribute("certificateRevocationList;binary", crl(subCa, subKeys.getPrivate(), subUser.getSerialNumber()));
      ldap.add(sub);
      wrapper.downloadCrlOverLdap("ldap://127.0.0.1:" + ldap.getListenPort(), "cn=Test CA,dc=example,dc=org");
      assertEquals(RevocationStatus.NOT_REVOKED, wrapper.getRevocationStatus(signer).status);
      // The sub-CA's CRL from the same server keeps the test CA's (without it, the HTTP one revokes signer).
      wrapper.addCertificateWithStandardPolicy(subCa);
      wrapper.downloadCrlOverLdap("ldap://127.0.0.1:" + ldap.getListenPort(), "cn=Sub CA,dc=example,dc=org");
      wrapper.save();
      assertNull(new TrustManagerWrapper(path, PASSWORD).getErrorMessage());
      assertEquals(RevocationStatus.NOT_REVOKED, wrapper.getRevocationStatus(signer).status);
      assertEquals(RevocationStatus.REVOKED, wrapper.getRevocationStatus(subUser).status);
      // A DN with no entry on the server makes the download fail.
      assertThrows(RepositoryException.class,
          () -> wrapper.downloadCrlOverLdap("ldap://127.0.0.1:" + ldap.getListenPort(), "cn=None,dc=example,dc=org"));
    } finally {
      ldap.shutDown(true);
    }
  }

  @Test
  void savedChangesAndPasswordsPersist() throws Exception {
    // Auto-save is started and stopped around an explicit save; the files must still reopen
    // afterwards.
    wrapper.startAutoSave();
    wrapper.save();
    wrapper.stopAutoSave();
    wrapper.changePassword("trust", "changed");
    // The old password is refused once it has been changed.
    assertThrows(RepositoryException.class, () -> wrapper.changePassword("trust", "again"));

    TrustManagerWrapper reopened = new TrustManagerWrapper(path, "changed".toCharArray());
    assertNull(reopened.getErrorMessage());
    assertTrue(reopened.isTrustedCert(signer));
    assertFalse(reopened.isValidCert(revoked));
    // After the change, the files open only with the new password.
    assertTrue(new TrustManagerWrapper(path, PASSWORD).getErrorMessage().endsWith("Wrong Password"));
  }
}
