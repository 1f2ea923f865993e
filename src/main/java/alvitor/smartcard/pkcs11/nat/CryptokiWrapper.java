package alvitor.smartcard.pkcs11.nat;

import alvitor.smartcard.pkcs11.PKCS11;
import alvitor.smartcard.pkcs11.PKCS11Exception;
import alvitor.smartcard.pkcs11.PKCS11Info;
import alvitor.smartcard.pkcs11.PKCS11Slot;

/**
 * This class represents a PKCS11 wrapper
 *
 */
public class CryptokiWrapper extends PKCS11 {

  /**
   * Native address of the library's function list. It is held as a long so that 64-bit pointers
   * fit.
   */
  protected long functionList;

  /**
   * Wraps an already obtained Cryptoki function list.
   */
  protected CryptokiWrapper(long functionList) {
    this.functionList = functionList;
  }

  /**
   * Loads and initialises the PKCS11Library at the given path (e.g.
   * cryptoki.dll).
   */
  public CryptokiWrapper(String path) {
    // Force the VM to (hopefully) clean up any junk from previous runs
    System.gc();
    // Finalizers of earlier wrappers call libFinalize. Running them here keeps a pending finalizer
    // from finalizing the library after this constructor has initialised it.
    System.runFinalization();

    // The JNI library must be loaded before any native method below is called.
    System.loadLibrary("smartcardpkcs11");

    // Load the library with the given path & get the function list.
    functionList = loadPKCS11Library(path);

    // An already initialised library is accepted, so several wrappers can share one process; any
    // other error code propagates.
    try {
      // Initialize the PKCS11 lib
      libInitialize();
    } catch (PKCS11Exception e) {
      // if the lib is already initialized we get an exception here
      if (e.getCode() != PKCS11Exception.CRYPTOKI_ALREADY_INITIALIZED) {
        throw e; // only accept this exception
      }
    }
  }

  /***********************************
   * Declaration of jni methods *
   ***********************************/

  /**
   * This method loads the PKCS11 library and gets the
   * Cryptoki function pointer list.
   *
   * @param pkcs11_lib The full path to the pkcs11 library (e.g cryptoki.dll)
   * @return Returns the cryptoki function pointer list.
   */
  protected static native long loadPKCS11Library(String pkcs11_lib);

  public native PKCS11Info getInfo() throws PKCS11Exception;

  public native PKCS11Slot[] getSlotList(boolean token_present)
                                         throws PKCS11Exception;

  public native PKCS11Slot waitForSlotEvent(boolean block)
                                            throws PKCS11Exception;

  public native void libInitialize();

  public native void libFinalize();

  /**
   * Cleanup the PKCS11LIB
   */
  protected void finalize() {
    // Runs when the wrapper is collected. smartcardpkcs11 counts the initialisations of each module,
    // so the module is finalized only with the last of the wrappers that initialised it.
    this.libFinalize();
  }

  /**
   * A convenience method to get the first token based slot
   */
  public PKCS11Slot getFirstTokenSlot() throws PKCS11Exception {
    // Only slots with a token present are listed. When there are none, the result is null rather
    // than an exception.
    PKCS11Slot[] slots = getSlotList(true);

    // Sanity
    if (slots.length > 0)
        return slots[0];
     else
       return null;
  }

  /**
   * Returns the string representation of this class
   */
  public String toString() {
    try {
      // toString cannot declare PKCS11Exception, so a native failure is rethrown unchecked.
      return getInfo().toString();
    } catch (PKCS11Exception e) {
      throw new RuntimeException(e.toString());
    }
  }
}
