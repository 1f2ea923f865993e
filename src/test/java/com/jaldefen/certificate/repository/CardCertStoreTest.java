/*
 * Tests a certificate store sealed by a smart card, using the SoftHSM token reached through a
 * driver name the controller accepts. owner() resets the token, saves a fresh RSA key and its
 * certificate on it, and returns that certificate; both tests call it before they touch the card.
 * The first test creates, fills and saves a store, then reloads it from disk and checks ownership,
 * certificate signing and matching against the card. The second uses the controller alone,
 * covering driver-name checks and wrong PINs.
 */
package com.jaldefen.certificate.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alvitor.TestCertificates;
import alvitor.smartcard.SmartCard;
import alvitor.smartcard.SmartCardReader;
import alvitor.smartcard.SoftHsm;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;
import java.nio.file.Path;
import java.security.KeyPair;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A store sealed by the SoftHSM token, reached under the driver name pkcs_11.dll. */
class CardCertStoreTest {

  /**
   * The controller rejects the SoftHSM module path itself, as onlyTheKnownDriverNames shows, so
   * the stores are given this accepted name instead.
   */
  static final String DRIVER = "pkcs_11.dll";

  /**
   * JUnit supplies a new empty directory to each test, so a store root never holds files left by
   * another test.
   */
  @TempDir
  Path dir;

  /** The owner's key and certificate on the card. */
  static X509Certificate owner() throws Exception {
    // Clearing the token first stops owners from earlier calls from staying on the card; the key
    // and the certificate are then saved under the same id bytes.
    SoftHsm.reset();
    KeyPair keys = TestCertificates.keys();
    X509Certificate cert = TestCertificates.issue("Card Owner", keys, KeyUsage.digitalSignature);
    SmartCard card = new SmartCardReader(SoftHsm.MODULE).getSmartCard(0);
    card.open(false, false);
    card.login(SoftHsm.USER_PIN);
    card.saveRSAPrivateKey((RSAPrivateKey) keys.getPrivate(), "owner".getBytes());
    card.saveX509Certificate("owner".getBytes(), cert);
    card.close();
    return cert;
  }

  @Test
  void cardSealsTheStoreAndItsCertificates() throws Exception {
    X509Certificate owner = owner();
    byte[] der = owner.toByteArray();
    // The trailing slash is kept because the store appends its own folder and file names directly
    // to the root.
    String root = dir + "/store/";
    // The password object reads pins[asked] and then increments asked, so the first answer is the
    // wrong PIN and the second is the right one; a third request would run past the array and
    // throw.
    int[] errors = new int[1];
    String[] pins = {"0000", SoftHsm.USER_PIN};
    CertStore store = new CertStore(root, der, DRIVER, new com.jaldefen.interfaces.IntPassword() {
      int asked;

      public boolean init() {
        return true;
      }

      public String getPassword() {
        return pins[asked++];
      }

      public void passwordError() {
        errors[0]++;
      }

      public boolean destroy() {
        return true;
      }
    }, CertStore.SIGNATURE_OPTION_SIGN_CA_AND_TRUSTED);
    // Exactly one rejected PIN means the store asked again after "0000" failed and accepted the
    // second answer.
    assertEquals(1, errors[0]);
    String id = store.addX509(TestCertificates.CA, CertStore.CA);
    store.save();

    // Reloading takes setRoot, loadCertStore and load, in that order.
    CertStore reopened = new CertStore();
    reopened.setRoot(root);
    reopened.loadCertStore();
    reopened.load();
    assertEquals(CertStore.SMARTCARD, reopened.getIntegrityControlMethod());
    // The reloaded store knows its method is SMARTCARD but is only given a controller here, with
    // the owner certificate and the driver once more.
    reopened.setSmartCardIntegrityController(der, DRIVER);
    // Ownership is proven by the owner certificate's bytes; the CA certificate's bytes fail the
    // same check.
    assertTrue(reopened.verifyOwnership((String) null, der));
    assertFalse(reopened.verifyOwnership((String) null, TestCertificates.CA.toByteArray()));
    assertTrue(reopened.signCertificate(id, SoftHsm.USER_PIN));
    assertTrue(reopened.isSigned(id));
    assertTrue(reopened.verifyCertificateSignature(id, (String) null));
    assertTrue(reopened.smartCardCertificateMatching(SoftHsm.USER_PIN));
    // A wrong PIN makes the match throw instead of returning false.
    assertEquals(33, assertThrows(CertStoreException.class, () -> reopened.smartCardCertificateMatching("0000")).getErrorNumber());
    assertTrue(reopened.isThisCertificateOnSmartCard(der, DRIVER));
    assertFalse(reopened.isThisCertificateOnSmartCard(TestCertificates.CA.toByteArray(), DRIVER));
  }

  @Test
  void onlyTheKnownDriverNames() throws Exception {
    // The constructor checks the driver name before it uses the card, so an unaccepted name fails
    // at once.
    assertEquals(IntegrityControllerException.ICE_INVALID_SMARTCARD_DLL, assertThrows(IntegrityControllerException.class,
        () -> new SmartCardIntegrityController(TestCertificates.CA.toByteArray(), SoftHsm.MODULE)).getErrorNumber());
    byte[] owner = owner().toByteArray();
    SmartCardIntegrityController controller = new SmartCardIntegrityController(owner, DRIVER);
    byte[] document = "document".getBytes();
    byte[] signature = controller.sign(document, SoftHsm.USER_PIN);
    assertTrue(controller.verify(document, signature, null));
    assertFalse(controller.verify("other".getBytes(), signature, null));
    // A wrong PIN is reported at signing time, not when the controller is built.
    assertEquals(IntegrityControllerException.ICE_PASSWORD_ERROR,
        assertThrows(IntegrityControllerException.class, () -> controller.sign(document, "0000")).getErrorNumber());
    // a known driver name whose library is not on this machine
    assertEquals(IntegrityControllerException.ICE_SMARTCARD_ERROR, assertThrows(IntegrityControllerException.class,
        () -> new SmartCardIntegrityController(owner, "gclib.dll").sign(document, SoftHsm.USER_PIN)).getErrorNumber());
  }
}
