/*
 * Checks Signer, SignedDocument and Document. Signatures are made implicit or detached from a raw
 * key, a repository entry picked by certificate or alias, or a PKCS#12 object, and by several
 * signers at once; each bad input must give its own error. Most checks go through assertSignedBy,
 * which verifies with a new Signer so no earlier verification mixes in, and expects the listed
 * signers in order plus the original text.
 */
package alvitor.crypto.server;

import static alvitor.crypto.server.Fixtures.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvitor.TestCertificates;
import alvitor.repository.Repository;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.x509.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class SignerTest {

  /**
   * A new stream for each call, since signing consumes it.
   */
  static InputStream text() {
    return new ByteArrayInputStream(TEXT);
  }

  static void assertSignedBy(SignedDocument document, X509Certificate... signers) throws Exception {
    Signer verifier = new Signer();
    assertTrue(verifier.verifyAll(document));
    // Signers must match in number and order, with none invalid.
    assertArrayEquals(signers, verifier.getValidSignerCertificates());
    assertEquals(0, verifier.getInvalidSignerCertificates().length);
    assertArrayEquals(TEXT, read(document.asDocument().getInputStream()));
  }

  @Test
  void documentsLoadAndWrite() throws Exception {
    String path = temp("doc.txt");
    new Document(TEXT).writeTo(path);
    assertArrayEquals(TEXT, read(new Document(path).getInputStream()));
    assertArrayEquals(TEXT, read(new Document(new File(path)).getInputStream()));
    assertArrayEquals(TEXT, read(new Document(new FileInputStream(path)).getInputStream()));
    // getContentLenght, spelled as it stands, also works for a Document built from another
    // Document.
    assertEquals(TEXT.length, new Document(new Document(TEXT)).getContentLenght());
    // writeTo refuses an existing file, and the message names only the file, not the folder.
    IOException exists = assertThrows(IOException.class, () -> new Document(TEXT).writeTo(new File(path)));
    assertEquals("File exists: doc.txt", exists.getMessage());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new Document(TEXT).writeTo(out);
    assertArrayEquals(TEXT, out.toByteArray());
    assertThrows(IOException.class, () -> new Document((byte[]) null));
  }

  @Test
  void signsImplicitlyInEveryForm() throws Exception {
    Signer signer = new Signer();
    SignedDocument withKey = signer.signImplicit(text(), SIGN_KEYS.getPrivate(),
        new X509Certificate[] {TestCertificates.CA, SIGN_CERT});
    assertSignedBy(withKey, SIGN_CERT);
    assertArrayEquals(SIGN_CHAIN, withKey.getSignersCerts());
    assertEquals(1, withKey.getSignerInfos().length);
    assertEquals(SIGN_CERT.getSerialNumber(), withKey.getSignerInfos()[0].getIssuerAndSerialNumber().getSerialNumber());
    assertArrayEquals(SIGN_CHAIN, withKey.getSignerCertChain(0));
    // There is only one signer, so index 1 is rejected.
    assertThrows(CryptoServerException.class, () -> withKey.getSignerCertChain(1));

    assertSignedBy(signer.signImplicit(TEXT, SIGN_KEYS.getPrivate(), SIGN_CHAIN), SIGN_CERT);
    assertSignedBy(signer.signImplicit(text(), REPOSITORY, SIGN_CERT), SIGN_CERT);
    assertSignedBy(signer.signImplicit(text(), REPOSITORY, "sign".getBytes()), SIGN_CERT);
    SignedDocument fromP12 = signer.signImplicit(text(), pkcs12("sign"), "p12pass".toCharArray());
    assertSignedBy(fromP12, SIGN_CERT);
    // Re-reading the encoded PKCS#7 gives a document that verifies the same way.
    assertSignedBy(new SignedDocument(fromP12.getInputStream()), SIGN_CERT);
  }

  @Test
  void signingChecksItsInputs() throws Exception {
    Signer signer = new Signer();
    assertTrue(assertThrows(CryptoServerException.class,
        () -> signer.signImplicit((InputStream) null, SIGN_KEYS.getPrivate(), SIGN_CHAIN)).getMessage().endsWith(Messages.input_null));
    assertTrue(assertThrows(CryptoServerException.class,
        () -> signer.signImplicit(text(), REPOSITORY, new byte[0])).getMessage().endsWith(Messages.missing_alias));
    assertTrue(assertThrows(CryptoServerException.class,
        () -> signer.signImplicit(text(), pkcs12("sign"), new char[0])).getMessage().endsWith(Messages.empty_p12_pwd));
    assertTrue(assertThrows(CryptoServerException.class,
        () -> signer.signExplicit(text(), pkcs12("sign"), new char[0])).getMessage().endsWith(Messages.empty_p12_pwd));
    // The "crypt" certificate lacks digitalSignature, so the usage check refuses it.
    assertTrue(assertThrows(CryptoServerException.class,
        () -> signer.signImplicit(text(), pkcs12("crypt"), "p12pass".toCharArray())).getMessage().endsWith(Messages.key_usage_uncorrect));
    // A wrong PKCS#12 password gives exception_p12_decrypt, unlike the empty one above.
    assertTrue(assertThrows(CryptoServerException.class,
        () -> signer.signImplicit(text(), pkcs12("sign"), "wrong".toCharArray())).getMessage().endsWith(Messages.exception_p12_decrypt));
    // Signing through the repository with the encryption certificate gives
    // cert_notvalid_signature.
    assertTrue(assertThrows(CryptoServerException.class,
        () -> signer.signImplicit(text(), REPOSITORY, CRYPT_CERT)).getMessage().endsWith(Messages.cert_notvalid_signature));
  }

  @Test
  void explicitSignaturesVerifyAgainstTheContent() throws Exception {
    Signer signer = new Signer();
    // Each detached signature, whatever its key source, is checked against the original text with
    // StreamSigner.
    byte[][] signatures = {
        signer.signExplicit(text(), REPOSITORY, SIGN_CERT),
        signer.signExplicit(text(), REPOSITORY, "sign".getBytes()),
        signer.signExplicit(text(), SIGN_KEYS.getPrivate(), SIGN_CHAIN),
        signer.signExplicit(text(), pkcs12("sign"), "p12pass".toCharArray())};
    for (byte[] signature : signatures)
      assertEquals(SIGN_CERT, new StreamSigner().verifyExplicit(text(), new ByteArrayInputStream(signature)));
    // Changed content gives null rather than an exception.
    assertEquals(null, new StreamSigner().verifyExplicit(new ByteArrayInputStream("altered".getBytes()),
        new ByteArrayInputStream(signatures[0])));
    // verifyAll needs embedded content, so a detached signature read as a SignedDocument fails.
    assertThrows(CryptoServerException.class, () -> signer.verifyAll(new SignedDocument(signatures[0])));
  }

  @Test
  void multipleSignersAndAWrongKey() throws Exception {
    Signer signer = new Signer();
    SignedDocument fromRepositories = signer.multipleSign(text(), new Repository[] {REPOSITORY, REPOSITORY},
        new byte[][] {"sign".getBytes(), "other".getBytes()});
    assertSignedBy(fromRepositories, SIGN_CERT, OTHER_CERT);
    // "other" was stored with its certificate alone, yet its signer chain comes back with the test
    // CA appended.
    assertArrayEquals(new X509Certificate[] {OTHER_CERT, TestCertificates.CA}, fromRepositories.getSignerCertChain(1));

    // Certificates and keys pair up by index; the last array lists extra CA certificates, and null
    // is accepted there.
    SignedDocument fromKeys = signer.multipleSign(text(), new X509Certificate[] {SIGN_CERT, OTHER_CERT},
        new PrivateKey[] {SIGN_KEYS.getPrivate(), OTHER_KEYS.getPrivate()}, new X509Certificate[] {TestCertificates.CA});
    assertSignedBy(fromKeys, SIGN_CERT, OTHER_CERT);
    assertArrayEquals(SIGN_CHAIN, fromKeys.getSignerCertChain(0));

    SignedDocument wrongKey = signer.multipleSign(text(), new X509Certificate[] {SIGN_CERT, OTHER_CERT},
        new PrivateKey[] {CRYPT_KEYS.getPrivate(), OTHER_KEYS.getPrivate()}, null);
    // SIGN_CERT is paired with CRYPT's key, so its signature fails. verifyAll still returns true
    // with one good and one bad signer and sorts them into the two lists, but returns false when
    // the only signature is bad.
    Signer verifier = new Signer();
    assertTrue(verifier.verifyAll(wrongKey));
    assertArrayEquals(new X509Certificate[] {OTHER_CERT}, verifier.getValidSignerCertificates());
    assertArrayEquals(new X509Certificate[] {SIGN_CERT}, verifier.getInvalidSignerCertificates());
    assertFalse(verifier.verifyAll(signer.signImplicit(text(), CRYPT_KEYS.getPrivate(), new X509Certificate[] {SIGN_CERT})));
    // One certificate with no key is a mismatch and throws.
    assertThrows(CryptoServerException.class, () -> signer.multipleSign(text(), new X509Certificate[] {SIGN_CERT},
        new PrivateKey[0], null));
  }

  @Test
  void signsWithThePkcs12OfTheJdkKeyStore() throws Exception {
    KeyPair keys = TestCertificates.keys();
    X509Certificate[] chain = TestCertificates.threeCertificateChain(keys, TestCertificates.keys(), KeyUsage.digitalSignature);
    byte[] file = TestCertificates.foreignPkcs12(keys.getPrivate(), chain, "p12pass", false);
    SignedDocument signed = new Signer().signImplicit(text(), new PKCS12(new ByteArrayInputStream(file)), "p12pass".toCharArray());
    assertSignedBy(signed, chain[0]);
    // The whole chain comes back in order, user, sub-CA, CA, from a PKCS#12 written by the JDK key
    // store.
    assertArrayEquals(chain, signed.getSignersCerts());
    // The CA-first bag layout must give the same signer.
    assertSignedBy(new Signer().signImplicit(text(), caFirstPkcs12(keys, chain), "p12pass".toCharArray()), chain[0]);
  }
}
