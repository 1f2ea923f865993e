/*
 * Gives Java access to one slot of a loaded Cryptoki module: it keeps the wrapper that created it
 * and an int slot id, and returns that wrapper as its PKCS11 owner. Slot, token and mechanism
 * queries, token initialisation and session opening are native methods.
 */
package alvitor.smartcard.pkcs11.nat;

import alvitor.smartcard.pkcs11.PKCS11;
import alvitor.smartcard.pkcs11.PKCS11Exception;
import alvitor.smartcard.pkcs11.PKCS11MechanismInfo;
import alvitor.smartcard.pkcs11.PKCS11Notifyable;
import alvitor.smartcard.pkcs11.PKCS11Session;
import alvitor.smartcard.pkcs11.PKCS11Slot;
import alvitor.smartcard.pkcs11.PKCS11SlotInfo;
import alvitor.smartcard.pkcs11.PKCS11TokenInfo;

/**
 * PKCS11Slot of the native Cryptoki wrapper.
 *
 */
public class CryptokiSlot extends PKCS11Slot {

  protected CryptokiWrapper wrapper;

  /**
   * This is the mapped value of the slot.
   */
  protected int slotID;

  /**
   * Leaves wrapper null and slotID 0, so getPKCS11 returns null for such an instance.
   */
  protected CryptokiSlot() {
  }

  protected CryptokiSlot(CryptokiWrapper wrapper, int slotID) {
    this.wrapper = wrapper;
    this.slotID = slotID;
  }

  public PKCS11 getPKCS11() {
    return wrapper;
  }

  public native PKCS11SlotInfo getInfo() throws PKCS11Exception;

  public native PKCS11TokenInfo getTokenInfo()
                                 throws PKCS11Exception;

  public native int[] getMechanismList() throws PKCS11Exception;

  public native PKCS11MechanismInfo getMechanismInfo(int mechanism_id)
                                       throws PKCS11Exception;


  public native void initToken(String so_pin, String label) throws PKCS11Exception;

  public native PKCS11Session openSession(int session_flags,
                                                   PKCS11Notifyable notifyable,
                                                   Object application )
                              throws PKCS11Exception;

  /**
   * Under PKCS#11 this closes every session the application has on this slot's token, including
   * sessions held by other objects.
   */
  public native void closeAllSessions() throws PKCS11Exception;

}
