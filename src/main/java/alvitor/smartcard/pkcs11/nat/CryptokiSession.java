/*
 * Represents one open PKCS#11 session in Java: an instance holds the int session handle and the
 * CryptokiSlot it was opened on, and every cryptographic, object, login, random-number and
 * operation-state call is a native method. Byte operations share one shape: input is an array with
 * an offset and a length, output is an array with a start offset, and output calls return an int,
 * which decrypt documents as the amount produced. Token objects go in and out as PKCS11Object, and
 * attribute templates are parallel arrays of attribute ids and values.
 */
package alvitor.smartcard.pkcs11.nat;

import alvitor.smartcard.pkcs11.PKCS11Exception;
import alvitor.smartcard.pkcs11.PKCS11Object;
import alvitor.smartcard.pkcs11.PKCS11Session;
import alvitor.smartcard.pkcs11.PKCS11SessionInfo;
import alvitor.smartcard.pkcs11.PKCS11Slot;

/**
 * PKCS#11 session management wrapper.
 *
 */
public class CryptokiSession extends PKCS11Session {

  /**
   * This is the mapped handle of the session.
   */
  private int sessionID;

  /**
   * Owning slot. getSlot returns it typed only as PKCS11Slot, so callers need a cast to reach
   * CryptokiSlot members.
   */
  protected CryptokiSlot slot;

  /**
   * Leaves slot null and sessionID 0, so getSlot then returns null and getSessionID returns 0.
   */
  protected CryptokiSession() {
  }

  protected CryptokiSession(CryptokiSlot nativepkcs11slot, int sessionID) {
    this.slot = nativepkcs11slot;
    this.sessionID = sessionID;
  }

  /**
   * Used to cancel a function running in parallel.
   */
  public native void cancelFunction() throws PKCS11Exception;

  /**
   * Close a PKCS#11 session.
   *
   * @exception PKCS11Exception
   *     if the session cannot be closed
   */
  public native void close() throws PKCS11Exception;

  /**
   * The two arrays are parallel: attribute_values[i] is the value given for attributes[i] on the
   * new object.
   */
  public native PKCS11Object createObject(int[] attributes,
                          Object[] attribute_values)
                          throws PKCS11Exception;

  /**
   * Decrypt encrypted data in a single part.
   *
   * @param encrypted_data      The encrypted data
   * @param encrypted_data_len  The length of the encrypted data
   * @param decrypted_data      The buffer where the decrypted data shall go
   * @return The number of decrypted data
   */
  public native int decrypt(byte[] encrypted_data, int encrypted_data_offset, int encrypted_data_len,
                            byte[] decrypted_data, int decrypted_data_offset)
                            throws PKCS11Exception;

  /**
   * Continue a multiple-part digesting and decryption operation.
   *
   * @param encrypted_data     The new encrypted data
   * @param encrypted_data_len The length of the new encrypted data
   * @param decrypted_data     The new decrypted data
   * @return The number of decrypted data
   */
  public native int decryptDigestUpdate(byte[] encrypted_data, int encrypted_data_offset,
                                        int encrypted_data_len, byte[] decrypted_data,
                                        int decrypted_data_offset)
                                        throws PKCS11Exception;

  /**
   * Under PKCS#11 this ends a decryptInit/decryptUpdate sequence and writes any remaining
   * plaintext at data_offset. After it, decryptInit must be called again before more decryption.
   */
  public native int decryptFinal(byte[] data, int data_offset) throws PKCS11Exception;

  /**
   * Under PKCS#11 this must come before decrypt, decryptUpdate or decryptFinal. A session runs one
   * decryption at a time, so calling it again while an operation is active fails.
   */
  public native void decryptInit(int mechanism_id, Object mechanism_parameters, PKCS11Object key )
                            throws PKCS11Exception;

  public native int decryptUpdate(byte[] encrypted_data, int encrypted_data_offset,
                                           int encrypted_data_len, byte[] decrypted_data,
                                           int decrypted_data_offset)
                                          throws PKCS11Exception;

  /**
   * A dual-function step: under PKCS#11 both decryptInit and verifyInit must be active on this
   * session, and the recovered plaintext is also fed into the running verification.
   */
  public native int decryptVerifyUpdate(byte[] encrypted_data, int encrypted_data_offset,
                                        int encrypted_data_len, byte[] decrypted_data,
                                        int decrypted_data_offset)
                                        throws PKCS11Exception;

  public native PKCS11Object deriveKey(int mechanism_id,
                     Object mechanism_parameters,
                     PKCS11Object base_key,
                     int[] attributes,
                     Object[] attribute_values)
                     throws PKCS11Exception;

  /**
   * Single-part digest: under PKCS#11 it follows digestInit and ends the digest operation, so it
   * cannot be mixed with digestUpdate calls in the same operation.
   */
  public native int digest(byte[] data, int data_offset, int data_len,
                                     byte[] digested_data, int digested_data_offset)
                                     throws PKCS11Exception;

  /**
   * Needs both digestInit and encryptInit active; the same plaintext part is digested and
   * encrypted in one call.
   */
  public native int digestEncryptUpdate(byte[] part, int part_offset, int part_len,
                                        byte[] encrypted_part, int encrypted_part_offset)
                                        throws PKCS11Exception;

  public native int digestFinal(byte[] digest, int digest_offset) throws PKCS11Exception;

  public native void digestInit(int mechanism_id, Object mechanism_parameters) throws PKCS11Exception;

  /**
   * Under PKCS#11 this feeds the value of a secret key into a digest already started by
   * digestInit, in sequence with any digestUpdate calls.
   */
  public native void digestKey(PKCS11Object key_handle) throws PKCS11Exception;

  public native void digestUpdate(byte[] part, int part_offset, int part_len) throws PKCS11Exception;

  public native int encrypt(byte[] data, int data_offset, int data_len, byte[] encrypted_data,
                                     int encrypted_data_offset)
                                     throws PKCS11Exception;

  public native int encryptFinal(byte[] encrypted_data, int encrypted_data_offset) throws PKCS11Exception;

  /**
   * Starts encryption under PKCS#11: either one encrypt call, or encryptUpdate calls followed by
   * encryptFinal, completes it.
   */
  public native void encryptInit(int mechanism_id, Object mechanism_parameters, PKCS11Object key)
                                     throws PKCS11Exception;

  public native int encryptUpdate(byte[] part, int part_offset, int part_len,
                                        byte[] encrypted_part, int encrypted_part_offset )
                                        throws PKCS11Exception;

  /**
   * Under PKCS#11 a search runs as findObjectsInit, then findObject calls, then findObjectsFinal.
   * No new search can start on this session until findObjectsFinal.
   */
  public native PKCS11Object findObject() throws PKCS11Exception;

  public native void findObjectsFinal() throws PKCS11Exception;

  public native void findObjectsInit(int[] attributes, Object[] attribute_values)
                                     throws PKCS11Exception;

  public native PKCS11Object generateKey(int mechanism_id,
                                         Object mechanism_parameters,
                                         int[] attributes,
                                         Object[] attribute_values)
                                         throws PKCS11Exception;

  /**
   * The first id/value pair is the public-key template and the second is the private-key template;
   * both keys come back together in one array.
   */
  public native PKCS11Object[] generateKeyPair(
                                               int mechanism_id,
                                               Object mechanism_parameters,
                                               int[] public_key_attributes,
                                               Object[] public_key_attribute_values,
                                               int[] private_key_attributes,
                                               Object[] private_key_attribute_values
                                                    )
                                                    throws PKCS11Exception;

  /**
   * Fills length bytes of random_data, starting at offset, with random bytes from the token.
   */
  public native void generateRandom(byte[] random_data, int offset, int length) throws PKCS11Exception;

  public native boolean getFunctionStatus() throws PKCS11Exception;

  public native PKCS11SessionInfo getInfo() throws PKCS11Exception;

  /**
   * Under PKCS#11 the returned bytes capture the session's active operations and can later be
   * passed to setOperationState to resume them.
   */
  public native byte[] getOperationState() throws PKCS11Exception;

  /**
   * Under PKCS#11 this sets the normal user's PIN and requires the session to be logged in as
   * security officer.
   */
  public native void initPIN(String pin) throws PKCS11Exception;

  /**
   * Log into the token.
   *
   * @param is_user_type Should be true for PKCS11_CKU_USER and false for
   *                       PKCS11_CKU_SO
   * @param pin
   * @exception PKCS11Exception
   *     if the login fails
   */
  public native void login(boolean is_user_type, String pin)
                                   throws PKCS11Exception;

  public native void logout() throws PKCS11Exception;

  public native void seedRandom(byte[] seed, int offset, int length) throws PKCS11Exception;

  public native void setOperationState(byte[] operation_state, PKCS11Object encryption_key, PKCS11Object authentication_key)
                     throws PKCS11Exception;

  /**
   * Under PKCS#11 this changes the PIN of the user currently logged in, or the normal user's PIN
   * if no one is logged in.
   */
  public native void setPIN(String old_pin, String new_pin) throws PKCS11Exception;

  public native int sign(byte[] data, int data_offset, int data_len, byte[] signed_data,
                         int signed_data_offset)
                         throws PKCS11Exception;

  public native int signEncryptUpdate(byte[] part, int part_offset, int part_len,
                                      byte[] encrypted_part, int encrypted_part_offset)
                                      throws PKCS11Exception;

  public native int signFinal(byte[] signature, int signature_offset) throws PKCS11Exception;

  /**
   * Starts a signature under PKCS#11: signUpdate may follow any number of times and then
   * signFinal, or a single sign call ends the operation.
   */
  public native void signInit(int mechanism_id, Object mechanism_parameters, PKCS11Object key)
                  throws PKCS11Exception;

  public native int signRecover(byte[] data, int data_offset, int data_len, byte[] signed_data,
                                int signed_data_offset)
                                throws PKCS11Exception;

  /**
   * Under PKCS#11 this is required before signRecover, for mechanisms whose data can be recovered
   * from the signature.
   */
  public native void signRecoverInit(int mechanism_id, Object mechanism_parameters, PKCS11Object key )
                  throws PKCS11Exception;

  public native void signUpdate(byte[] part, int part_offset, int part_len) throws PKCS11Exception;

  public native PKCS11Object unwrapKey(int mechanism_id, Object mechanism_parameters, PKCS11Object wrapping_key,
                     byte[] wrapped_key, int wrapped_key_offset, int wrapped_key_len,
                     int[] attributes, Object[] attribute_values)
                     throws PKCS11Exception;

  /**
   * Single-part check after verifyInit. The signature comes with its own offset and length because
   * its size is an input here, unlike the output buffers.
   */
  public native boolean verify(byte[] data, int data_offset, int data_len, byte[] signature,
                               int signature_offset, int signature_len)
                               throws PKCS11Exception;

  /**
   * Ends a verification begun with verifyInit and fed through verifyUpdate.
   */
  public native boolean verifyFinal(byte[] signature, int signature_offset, int signature_len)
                                    throws PKCS11Exception;
  public native void verifyInit(int mechanism_id,
                                     Object mechanism_parameters,
                                     PKCS11Object key)
                                throws PKCS11Exception;

  public native int verifyRecover(byte[] signature, int signature_offset, int signature_len, byte[] data,
                                  int data_offset)
                                  throws PKCS11Exception;
  public native void verifyRecoverInit(int mechanism_id, Object mechanism_parameters, PKCS11Object key)
                           throws PKCS11Exception;
  public native void verifyUpdate(byte[] part, int part_offset, int part_len)
                          throws PKCS11Exception;

  /**
   * The wrapped key bytes are written starting at wrapped_key_offset.
   */
  public native int wrapKey(int mechanism_id, Object mechanism_parameters, PKCS11Object wrapping_key,
                     PKCS11Object key, byte[] wrapped_key, int wrapped_key_offset )
                     throws PKCS11Exception;

  public int getSessionID() {
    return this.sessionID;
  }

  public PKCS11Slot getSlot() {
    return this.slot;
  }
}
