/*
 * Checks that PKCS11Exception maps numeric codes to fixed messages and keeps the code it was
 * given.
 */
package alvitor.smartcard.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PKCS11ExceptionTest {

  @Test
  void codesMapToTheirMessages() {
    assertEquals("Function has completed successfully", new PKCS11Exception(PKCS11Exception.OK).getMessage());
    assertEquals("Mutex is not locked", new PKCS11Exception(0x1a1).getMessage());
    PKCS11Exception pin = new PKCS11Exception(PKCS11Exception.PIN_INCORRECT);
    assertEquals(PKCS11Exception.PIN_INCORRECT, pin.getCode());
  }

  @Test
  void unknownAndVendorCodes() {
    // An unlisted code gets a message with the code in unpadded hex, so 0x04 prints as 0x4.
    PKCS11Exception unknown = new PKCS11Exception(0x04);
    assertEquals("Unknown error (0x4)", unknown.getMessage());
    assertEquals(0x04, unknown.getCode());
    assertEquals("Vendor defined error", new PKCS11Exception(0x80000123).getMessage());
    // Built from text alone, the exception reports VENDOR_DEFINED as its code.
    assertEquals(PKCS11Exception.VENDOR_DEFINED, new PKCS11Exception("text").getCode());
  }
}
