/*
 * Checks the static mechanism tables: printed names, the Java class each mechanism's parameter
 * uses, and the HTML documentation table built from them. A mechanism with no parameter gives
 * null, while one whose parameter encoding is undefined throws PKCS11Exception; the table marks
 * the same cases as not yet defined.
 */
package alvitor.smartcard.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class PKCS11MechanismTest {

  @Test
  void typeNames() {
    assertEquals("RSA_PKCS", PKCS11Mechanism.typeToString(PKCS11Mechanism.RSA_PKCS));
    assertEquals("FASTHASH", PKCS11Mechanism.typeToString(PKCS11Mechanism.FASTHASH));
    // VENDOR_DEFINED has no name and prints as its hex value.
    assertEquals("0x80000000", PKCS11Mechanism.typeToString(PKCS11Mechanism.VENDOR_DEFINED));
  }

  @Test
  void parameterClasses() {
    assertNull(PKCS11Mechanism.paramClass(PKCS11Mechanism.RSA_PKCS));
    assertEquals(byte[].class, PKCS11Mechanism.paramClass(PKCS11Mechanism.DES3_CBC));
    assertEquals(BigInteger.class, PKCS11Mechanism.paramClass(PKCS11Mechanism.DH_PKCS_DERIVE));
    assertEquals(PKCS11Object.class, PKCS11Mechanism.paramClass(PKCS11Mechanism.CONCATENATE_BASE_AND_KEY));
    assertEquals(PKCS11MechPar_PBE.class, PKCS11Mechanism.paramClass(PKCS11Mechanism.PBE_SHA1_DES3_EDE_CBC));
    // Undefined encodings and vendor mechanisms throw instead of returning null, which stays
    // reserved for "no parameter".
    assertThrows(PKCS11Exception.class, () -> PKCS11Mechanism.paramClass(PKCS11Mechanism.XOR_BASE_AND_DATA));
    assertThrows(PKCS11Exception.class, () -> PKCS11Mechanism.paramClass(PKCS11Mechanism.VENDOR_DEFINED));
  }

  @Test
  void docuTableMarksUndefinedEncodings() {
    // Each table row pairs the mechanism name with its parameter class, or an italic note when
    // none is defined.
    String table = PKCS11Mechanism.docuTable();
    assertTrue(table.contains("<TT>CONCATENATE_BASE_AND_KEY</TT> <TD> <TT>PKCS11Object</TT>"));
    assertTrue(table.contains("<TT>XOR_BASE_AND_DATA</TT> <TD> <I>not yet defined</I>"));
  }
}
