/*
 * Wraps one PKCS#11 slot and at most one open session on its token, and turns PKCS#11
 * attribute-template searches and creations into card operations on RSA keys, X.509 certificates
 * and data objects. A caller builds the object from a slot, calls open to get a session, may then
 * call login or loginSO, and then uses the search, save, delete and crypto methods, which run on
 * the session field. Token-information and mechanism queries go through the slot and need no
 * session. Every lookup shares getObjects, and the single-object getters add duplicate and empty
 * checks on top of it. Certificate-based lookups pick the key whose modulus bytes appear inside
 * the certificate's encoding, and the alias-based sign, verify, encrypt and decrypt chain a
 * certificate lookup into that match.
 */
package alvitor.smartcard;

import alvitor.smartcard.pkcs11.PKCS11Exception;
import alvitor.smartcard.pkcs11.PKCS11Object;
import alvitor.smartcard.pkcs11.PKCS11Session;
import alvitor.smartcard.pkcs11.PKCS11SessionInfo;
import alvitor.smartcard.pkcs11.PKCS11Slot;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.io.FilterInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class SmartCard {

  private static final String CLASS_VERSION = "2.20.002";

  private static final String CLASS_DATE = "13/02/2001";

  public String getClassVersion() {
    return CLASS_VERSION;
  } //getClassVersion

  public String getClassDate() {
    return CLASS_DATE;
  } //getClassDate

  /**
   * Null until open succeeds, and set back to null by close. Every method that touches it assumes
   * a session is open, except isOpened and isLogined, which check for null first.
   */
  private PKCS11Session session;

  private PKCS11Slot    slot;

  /**
   * Only stored and returned by getSlotNumber. Slot access itself goes through the slot reference.
   */
  private int slotNumber = 0;

  /**
   * Values 0 to 4 are compared with the state reported by session.getInfo().state(). isOpened
   * treats only this range as an open session.
   */
  public static final int RO_PUBLIC_SESSION = 0;

  public static final int RO_USER_FUNCTIONS = 1;

  public static final int RW_PUBLIC_SESSION = 2;

  public static final int RW_USER_FUNCTIONS = 3;

  public static final int RW_SO_FUNCTIONS = 4;

  /**
   * Session flag bits for open, not states. This one has the same number as RO_USER_FUNCTIONS (1)
   * and RW_SESSION has the same number as RW_PUBLIC_SESSION (2), so the two groups must not be
   * mixed up.
   */
  public static final int EXCLUSIVE_SESSION = 1;

  public static final int RW_SESSION = 2;

  public SmartCard(PKCS11Slot slot, int slotNumber) {

    this.slot = slot;
    this.slotNumber = slotNumber;
    this.session = null;

  }

  public boolean isPresent() throws PKCS11Exception {

    return slot.getInfo().tokenPresent();

  }

  public boolean isOpened() throws SmartCardException, PKCS11Exception {

    if (session == null)
      return false;
    // Each call fetches fresh session info from the token rather than using a cached state, so the
    // answer follows logins and logouts made elsewhere.
    int state = session.getInfo().state();
    if ((session != null) && ((state >= RO_PUBLIC_SESSION) && (state <= RW_SO_FUNCTIONS)))
      return true;
    return false;
  }

  public boolean isLogined() throws SmartCardException, PKCS11Exception {

    if (!isOpened())
      return false;
    int state = session.getInfo().state();
    // States 1, 3 and 4 count as logged in, so a security-officer login (RW_SO_FUNCTIONS) also
    // returns true. States 0 and 2 are public sessions.
    if ((state == RO_USER_FUNCTIONS) || (state == RW_USER_FUNCTIONS) || (state == RW_SO_FUNCTIONS))
      return true;
    return false;
  }

  public int getState() throws SmartCardException, PKCS11Exception {

    if (!isOpened())
      throw new SmartCardException(SmartCardException.SESSION_NOT_OPENED);
    return session.getInfo().state();
  }

  /**
   * Needs an open session, because session is used without a null check. Any state other than the
   * three read-write ones, including a value outside 0 to 4, counts as read-only.
   */
  public boolean isReadOnlySession() throws SmartCardException, PKCS11Exception {

    int state = session.getInfo().state();
    if ((state != RW_PUBLIC_SESSION) && (state != RW_USER_FUNCTIONS) && (state != RW_SO_FUNCTIONS))
      return true;
    return false;
  }

  public boolean isExclusiveSession() throws PKCS11Exception {

    // Tests the EXCLUSIVE_SESSION bit of the session flags. For example, flags 7 give 7 & 1 = 1,
    // so the result is true.
    if ((session.getInfo().flags() & EXCLUSIVE_SESSION) != 0)
      return true;
    return false;
  }

  public boolean isValidSession() throws SmartCardException, PKCS11Exception {

    // Only a device error code of exactly 0 counts as valid, and any nonzero code gives false.
    int deviceError = session.getInfo().deviceError();
    if (deviceError == 0)
      return true;
    return false;
  }

  public int getSlotNumber() throws PKCS11Exception {

    return slotNumber;
  }

  public String getInfo() throws PKCS11Exception {

    // Describes the open session's info, not the token's. The token getters below read
    // slot.getTokenInfo() instead.
    return session.getInfo().toString();
  }

  public SmartCardVersion getFirmwareVersion() throws PKCS11Exception {

    return new SmartCardVersion(slot.getTokenInfo().firmwareVersion());
  }

  public int getFreePrivateMemory() throws PKCS11Exception {

    return slot.getTokenInfo().freePrivateMemory();
  }

  public int getFreePublicMemory() throws PKCS11Exception {

    return slot.getTokenInfo().freePublicMemory();
  }

  public SmartCardVersion getHardwareVersion() throws PKCS11Exception {

    return new SmartCardVersion(slot.getTokenInfo().hardwareVersion());
  }

  public String getManufacturer() throws PKCS11Exception {

    return slot.getTokenInfo().manufacturer();
  }

  public String getModel() throws PKCS11Exception {

    return slot.getTokenInfo().model();
  }

  public String getSerialNumber() throws PKCS11Exception {

    return slot.getTokenInfo().serialNumber();
  }

  public int getTotalPrivateMemory() throws PKCS11Exception {

    return slot.getTokenInfo().totalPrivateMemory();
  }

  public int getTotalPublicMemory() throws PKCS11Exception {

    return slot.getTokenInfo().totalPublicMemory();
  }

  public SmartCardMechanism[] getMechanism() throws PKCS11Exception {

    // For each mechanism type the slot reports, the flags and the key-size bounds come from three
    // separate getMechanismInfo calls on the slot. The result keeps the slot's order, and an empty
    // list gives an empty array.
    int[] mechanism = slot.getMechanismList();
    Vector listToBuild = new Vector();
    for (int i = 0; i < mechanism.length; i++)
      listToBuild.addElement(new SmartCardMechanism(mechanism[i], slot.getMechanismInfo(mechanism[i]).flags(), slot.getMechanismInfo(mechanism[i]).minKeySize(), slot.getMechanismInfo(mechanism[i]).maxKeySize()));
    SmartCardMechanism[] list = new SmartCardMechanism[listToBuild.size()];
    listToBuild.copyInto(list);
    return list;
  }

  public SmartCardMechanism[] getSignMechanism() throws PKCS11Exception {

    // Each filter method below calls getMechanism again, so each one queries the slot afresh and
    // keeps only the entries whose capability test is true.
    SmartCardMechanism[] mechanism = getMechanism();
    Vector listToBuild = new Vector();
    for (int i = 0; i < mechanism.length; i++)
      if (mechanism[i].isSign())
        listToBuild.addElement(mechanism[i]);
    SmartCardMechanism[] list = new SmartCardMechanism[listToBuild.size()];
    listToBuild.copyInto(list);
    return list;
  }

  public SmartCardMechanism[] getVerifyMechanism() throws PKCS11Exception {

    SmartCardMechanism[] mechanism = getMechanism();
    Vector listToBuild = new Vector();
    for (int i = 0; i < mechanism.length; i++)
      if (mechanism[i].isVerify())
        listToBuild.addElement(mechanism[i]);
    SmartCardMechanism[] list = new SmartCardMechanism[listToBuild.size()];
    listToBuild.copyInto(list);
    return list;
  }

  public SmartCardMechanism[] getEncryptMechanism() throws PKCS11Exception {

    SmartCardMechanism[] mechanism = getMechanism();
    Vector listToBuild = new Vector();
    for (int i = 0; i < mechanism.length; i++)
      if (mechanism[i].isEncrypt())
        listToBuild.addElement(mechanism[i]);
    SmartCardMechanism[] list = new SmartCardMechanism[listToBuild.size()];
    listToBuild.copyInto(list);
    return list;
  }

  public SmartCardMechanism[] getDecryptMechanism() throws PKCS11Exception {

    SmartCardMechanism[] mechanism = getMechanism();
    Vector listToBuild = new Vector();
    for (int i = 0; i < mechanism.length; i++)
      if (mechanism[i].isDecrypt())
        listToBuild.addElement(mechanism[i]);
    SmartCardMechanism[] list = new SmartCardMechanism[listToBuild.size()];
    listToBuild.copyInto(list);
    return list;
  }

  public SmartCardMechanism[] getGenerateKeyPairMechanism() throws PKCS11Exception {

    SmartCardMechanism[] mechanism = getMechanism();
    Vector listToBuild = new Vector();
    for (int i = 0; i < mechanism.length; i++)
      if (mechanism[i].isGenerateKeyPair())
        listToBuild.addElement(mechanism[i]);
    SmartCardMechanism[] list = new SmartCardMechanism[listToBuild.size()];
    listToBuild.copyInto(list);
    return list;
  }

  /**
   * Throws CARD_NOT_INSERTED when no token is present. Flags: SERIAL_SESSION, plus RW_SESSION
   * unless readOnly, plus EXCLUSIVE_SESSION when exclusive. For example, read-write and exclusive
   * gives 4 | 2 | 1 = 7.
   */
  public void open(boolean readOnly, boolean exclusive) throws SmartCardException, PKCS11Exception {

    // A missing token is caught here, before openSession is reached.
    if (!isPresent())
      throw new SmartCardException(SmartCardException.CARD_NOT_INSERTED);
    // A new SmartCardNotify is handed to the session on every open.
    session = slot.openSession(PKCS11SessionInfo.SERIAL_SESSION | (readOnly ? 0 : RW_SESSION) | (exclusive ? EXCLUSIVE_SESSION : 0), new SmartCardNotify(), null);
  }

  public void close() throws PKCS11Exception {

    // The field is cleared after close so that isOpened and isLogined report false afterwards.
    // Calling close when no session is open fails on the null field.
    session.close();
    session = null;
  }

  public void loginSO(String pin) throws PKCS11Exception {

    // loginSO passes false and login passes true as the first argument of session.login. This flag
    // alone selects which PIN the token checks.
    session.login(false, pin);
  }

  public void login(String pin) throws PKCS11Exception {

    session.login(true, pin);
  }

  public void logout() throws PKCS11Exception {

    session.logout();
  }

  public void changePIN(String oldPIN, String newPIN) throws PKCS11Exception {

    session.setPIN(oldPIN, newPIN);
  }

  public void initPIN(String pin) throws PKCS11Exception {

    session.initPIN(pin);
  }

  public KeyPair toKeyPair(SmartCardObject publicKey, SmartCardObject privateKey) throws PKCS11Exception {

    // The public key comes from the first object and the private key from the second, with no
    // check that the two share a modulus.
    return new KeyPair(publicKey.toRSAPublicKey(), privateKey.toRSAPrivateKey());
  }

  // Attribute codes used in this class are PKCS#11 attribute types (e.g. 258 is the ID, used as alias)
  private int changeAttribute(int attribute, Object oldValue, Object newValue) throws PKCS11Exception {

    // One-element parallel arrays: the same slot holds the old value for the search and is then
    // reused for the new value.
    int[] attributes = new int[1];
    Object[] values = new Object[1];
    attributes[0] = attribute;
    values[0] = oldValue;
    // getObjects has finished its search, including findObjectsFinal, before any attribute is
    // written. Each object is then changed outside an active search.
    SmartCardObject[] list = getObjects(attributes, values);
    values[0] = newValue;
    int i;
    for (i = 0; i < list.length; i++)
      list[i].setAttributeValues(attributes, values);
    // The count of changed objects, so 0 when nothing matched. For example, changeLabel("a", "b")
    // with two objects labelled "a" returns 2.
    return i;
  }

  public int changeAlias(byte[] oldAlias, byte[] newAlias) throws PKCS11Exception {

    return changeAttribute(258, oldAlias, newAlias);
  }

  public int changeAlias(X509Certificate certificate, byte[] newAlias) throws SmartCardException, PKCS11Exception {

    // Counts the public key and the private key matched to the certificate separately, so the
    // result is 0, 1 or 2.
    int i = 0;
    SmartCardObject obj = null;
    if ((obj = getPublicKey(certificate)) != null) {
      obj.setAlias(newAlias);
      i++;
    }
    if ((obj = getPrivateKey(certificate)) != null) {
      obj.setAlias(newAlias);
      i++;
    }
    return i;
  }

  public int changeLabel(String oldLabel, String newLabel) throws PKCS11Exception {

    return changeAttribute(3, oldLabel, newLabel);
  }

  public int changeSubject(X509Certificate certificate, byte[] newSubject) throws SmartCardException, PKCS11Exception {

    // Same counting as the alias variant: at most one public and one private key, giving 0 to 2.
    int i = 0;
    SmartCardObject obj = null;
    if ((obj = getPublicKey(certificate)) != null) {
      obj.setSubject(newSubject);
      i++;
    }
    if ((obj = getPrivateKey(certificate)) != null) {
      obj.setSubject(newSubject);
      i++;
    }
    return i;
  }

  public int changeSubject(String oldSubject, String newSubject) throws PKCS11Exception {

    return changeAttribute(257, oldSubject, newSubject);
  }

  public SmartCardObject[] getObjects(int[] attributes, Object[] values) throws PKCS11Exception {

    Vector vector = new Vector();
    PKCS11Object obj = null;
    // A search must be started with findObjectsInit and ended with findObjectsFinal. findObject is
    // called until it returns null, and the null it ends on is never added.
    session.findObjectsInit(attributes, values);

    do {
      if ((obj = session.findObject()) != null)
        vector.addElement(new SmartCardObject(obj));
    } while (obj != null);

    session.findObjectsFinal();

    // The Vector is copied into a typed array, so an empty search gives a zero-length array rather
    // than null.
    SmartCardObject[] elements = new SmartCardObject[vector.size()];
    vector.copyInto(elements);
    return elements;
  }

  public SmartCardObject[] getObjects() throws PKCS11Exception {

    // Null templates are passed straight to findObjectsInit, and deleteObjects treats null the
    // same way, as matching every object.
    return getObjects(null, null);
  }

  public SmartCardObject[] getObjects(byte[] alias) throws PKCS11Exception {

    // Matches token objects (attribute 1 TRUE) whose ID is the alias, of any class.
    int[] attributes = new int[] { 1, 258 };
    Object[] values = new Object[] { Boolean.TRUE, alias };
    return getObjects(attributes, values);
  }

  public SmartCardObject[] getPrivateKeys(byte[] alias) throws SmartCardException, PKCS11Exception {

    // The template asks for class PRIVATE_KEY, with attribute 2 (private) and attribute 1 (token)
    // both TRUE, plus the alias as ID.
    int[] attributes = new int[] { 0, 2, 1, 258 };
    Object[] values = new Object[] { PKCS11Object.PRIVATE_KEY, Boolean.TRUE, Boolean.TRUE, alias };
    return getObjects(attributes, values);
  }

  public SmartCardObject getPrivateKey(byte[] alias, int size) throws SmartCardException, PKCS11Exception {

    // The size argument is not placed in this template, so the lookup is by alias alone.
    int[] attributes = new int[] { 0, 2, 1, 258 };
    Object[] values = new Object[] { PKCS11Object.PRIVATE_KEY, Boolean.TRUE, Boolean.TRUE, alias };
    SmartCardObject[] list = getObjects(attributes, values);
    // More than one match throws OBJ_DUPLICATE, and none returns null.
    if (list.length > 1)
      throw new SmartCardException(SmartCardException.OBJ_DUPLICATE);
    if ((list.length > 0) && (list[0] != null))
      return list[0];
    return null;
  }

  /**
   * Unlike getObjects, this returns null rather than an empty array when no private key is found,
   * so callers must check for null.
   */
  public SmartCardObject[] getPrivateKeys() throws SmartCardException, PKCS11Exception {

    int[] attributes = new int[] { 0, 2, 1 };
    Object[] values = new Object[] { PKCS11Object.PRIVATE_KEY, Boolean.TRUE, Boolean.TRUE };
    SmartCardObject[] list = getObjects(attributes, values);
    if (list.length > 0)
      return list;
    return null;
  }

  public SmartCardObject getPublicKey(byte[] certificate) throws SmartCardException, PKCS11Exception {

    int[] attributes = new int[] { 0, 2, 1 };
    // Public keys are searched with attribute 2 FALSE, the opposite of the private-key searches.
    Object[] values = new Object[] { PKCS11Object.PUBLIC_KEY, Boolean.FALSE, Boolean.TRUE };

    SmartCardObject[] list = getObjects(attributes, values);

    for (int k = 0; k < list.length; k++) {
      // BigInteger.toByteArray gives two's-complement bytes with a leading zero byte when the top
      // bit is set. The DER INTEGER for the modulus inside a certificate has the same form, so the
      // bytes can be matched directly.
      byte[] modulus = list[k].getModulusBigInteger().toByteArray();
      int j = 0;
      // Counts consecutive bytes that match the modulus and resets the count on a mismatch. For
      // example, modulus {5,6} in certificate bytes {1,5,6,9} gives j=1 at index 1 and j=2 at
      // index 2, and the loop stops with j equal to the length.
      for (int i = 0; (i < certificate.length) && (j < modulus.length); i++)
        if (certificate[i] == modulus[j])
          j++;
        else
          j = 0;
      if (j == modulus.length)
        return list[k];
    }
    // The first key whose modulus is found wins. Null means no public key on the token matched.
    return null;
  }

  public SmartCardObject getPublicKey(X509Certificate certificate) throws SmartCardException, PKCS11Exception {

    return getPublicKey(certificate.toByteArray());
  }

  public SmartCardObject getPrivateKey(X509Certificate certificate) throws SmartCardException, PKCS11Exception {

    int[] attributes = new int[] { 0, 2, 1 };
    Object[] values = new Object[] { PKCS11Object.PRIVATE_KEY, Boolean.TRUE, Boolean.TRUE };

    SmartCardObject[] list = getObjects(attributes, values);

    // The certificate is encoded once, outside the loop, and then scanned for each candidate key
    // with the same consecutive-byte count as getPublicKey.
    byte[] crt = certificate.toByteArray();

    for (int k = 0; k < list.length; k++) {
      byte[] modulus = list[k].getModulusBigInteger().toByteArray();
      int j = 0;
      for (int i = 0; (i < crt.length) && (j < modulus.length); i++)
        if (crt[i] == modulus[j])
          j++;
        else
          j = 0;
      if (j == modulus.length)
        return list[k];
    }
    return null;
  }

  public SmartCardObject[] getPublicKeys(byte[] alias) throws SmartCardException, PKCS11Exception {

    int[] attributes = new int[] { 0, 2, 1, 258 };
    Object[] values = new Object[] { PKCS11Object.PUBLIC_KEY, Boolean.FALSE, Boolean.TRUE, alias };
    return getObjects(attributes, values);
  }

  public SmartCardObject getPublicKey(byte[] alias, int size) throws SmartCardException, PKCS11Exception {

    // Adds modulus bits (289) equal to size to the match. More than one match throws KEY_NOT_EXIST.
    int[] attributes = new int[] { 0, 2, 1, 258, 289 };
    // The size is wrapped as an Integer so that it can sit in the Object template next to the
    // other values.
    Object[] values = new Object[] { PKCS11Object.PUBLIC_KEY, Boolean.FALSE, Boolean.TRUE, alias, new Integer(size) };
    SmartCardObject[] list = getObjects(attributes, values);
    if (list.length > 1)
      throw new SmartCardException(SmartCardException.KEY_NOT_EXIST);
    if ((list.length > 0) && (list[0] != null))
      return list[0];
    return null;
  }

  /**
   * Returns null rather than an empty array when no public key exists, the same as getPrivateKeys.
   */
  public SmartCardObject[] getPublicKeys() throws SmartCardException, PKCS11Exception {

    int[] attributes = new int[] { 0, 2, 1 };
    Object[] values = new Object[] { PKCS11Object.PUBLIC_KEY, Boolean.FALSE, Boolean.TRUE };
    SmartCardObject[] list = getObjects(attributes, values);
    if (list.length > 0)
      return list;
    return null;
  }

  public SmartCardObject getCertificate(byte[] alias) throws SmartCardException, PKCS11Exception {

    // Attribute 128 (certificate type) is matched to X_509. A second certificate with the same
    // alias throws OBJ_DUPLICATE rather than picking one.
    int[] attributes = new int[] { 0, 1, 128, 258 };
    Object[] values = new Object[] { PKCS11Object.CERTIFICATE, Boolean.TRUE, PKCS11Object.X_509, alias };
    SmartCardObject[] list = getObjects(attributes, values);
    if (list.length > 1)
      throw new SmartCardException(SmartCardException.OBJ_DUPLICATE);
    if ((list.length > 0) && (list[0] != null))
      return list[0];
    return null;
  }

  public SmartCardObject getData(byte[] alias, String application) throws SmartCardException, PKCS11Exception {

    // Data objects are found by application (16) and by label (3), and the label is the alias
    // bytes converted with new String in the platform's default charset. saveData builds the label
    // the same way, so the two match on the same platform.
    int[] attributes = new int[] { 0, 1, 16, 3 };
    Object[] values = new Object[] { PKCS11Object.DATA, Boolean.TRUE, application, new String(alias) };
    SmartCardObject[] list = getObjects(attributes, values);
    if (list.length > 1)
      throw new SmartCardException(SmartCardException.OBJ_DUPLICATE);
    if ((list.length > 0) && (list[0] != null))
      return list[0];
    return null;
  }

  public SmartCardObject getData(byte[] alias, String application, boolean isValueNew) throws SmartCardException, PKCS11Exception {

    // isValueNew is matched against attribute 2, which the key searches use as the private flag.
    // The same value must have been given to saveData for the object to be found.
    int[] attributes = new int[] { 0, 1, 16, 2, 3 };
    Object[] values = new Object[] { PKCS11Object.DATA, Boolean.TRUE, application, new Boolean(isValueNew), new String(alias) };
    SmartCardObject[] list = getObjects(attributes, values);
    if (list.length > 1)
      throw new SmartCardException(SmartCardException.OBJ_DUPLICATE);
    if ((list.length > 0) && (list[0] != null))
      return list[0];
    return null;
  }

  public int deleteObjects(int[] attributes, Object[] values) throws PKCS11Exception {

    int counter = 0;
    PKCS11Object obj = null;
    // The search is started again after every destroy, and ended before it, so each pass finds
    // the first object still left. The count is the number of objects destroyed, and null
    // attributes and values match every object.
    do {
      // Each pass of the loop destroys at most one object.
      session.findObjectsInit(attributes, values);
      obj = session.findObject();
      session.findObjectsFinal();
      if (obj != null) {
        counter++;
        obj.destroy();
      }
    } while (obj != null);
    return counter;
  }

  /**
   * Null templates match every object, so this destroys all objects the session can find.
   */
  public int deleteObjects() throws PKCS11Exception {

    return deleteObjects(null, null);
  }

  public int deleteObjects(byte[] alias) throws PKCS11Exception {

    // Destroys all token objects with this ID, whatever their class, so a key pair and its
    // certificate saved under one alias go together.
    int[] attributes = new int[] { 1, 258 };
    Object[] values = new Object[] { Boolean.TRUE, alias };
    return deleteObjects(attributes, values);
  }

  public int deletePublicKey(byte[] alias, int size) throws SmartCardException, PKCS11Exception {

    // Goes through getPublicKey, so more than one match throws before anything is destroyed.
    SmartCardObject key = getPublicKey(alias, size);
    if (key != null) {
      key.delete();
      return 1;
    }
    return 0;
  }

  public int deletePrivateKey(byte[] alias, int size) throws SmartCardException, PKCS11Exception {

    // Goes through getPrivateKey, so duplicates throw OBJ_DUPLICATE and nothing is destroyed.
    SmartCardObject key = getPrivateKey(alias, size);
    if (key != null) {
      key.delete();
      return 1;
    }
    return 0;
  }

  public int deleteKeyPair(byte[] alias, int size) throws SmartCardException, PKCS11Exception {

    // Both deletes run in turn, and the returned 2 is fixed: it does not show whether either key
    // was found. An exception from the public-key delete stops the private-key delete.
    deletePublicKey(alias, size);
    deletePrivateKey(alias, size);
    return 2;
  }

  public int deleteCertificate(byte[] alias) throws SmartCardException, PKCS11Exception {

    SmartCardObject cert = getCertificate(alias);
    if (cert != null) {
      cert.delete();
      return 1;
    }
    return 0;
  }

  public int deleteData(byte[] alias, String application) throws SmartCardException, PKCS11Exception {

    SmartCardObject data = getData(alias, application);
    if (data != null) {
      data.delete();
      return 1;
    }
    return 0;
  }

  public SmartCardObject saveObject(int[] attributes, Object[] values) throws SmartCardException, PKCS11Exception {

    // The attribute codes and values are parallel arrays, and position i of one pairs with
    // position i of the other.
    return new SmartCardObject(session.createObject(attributes, values));
  }

  public SmartCardObject saveRSAPublicKey(RSAPublicKey pub, byte[] alias) throws SmartCardException, PKCS11Exception {

    // Each BigInteger is turned into bytes here and rebuilt with new BigInteger below, which gives
    // back the same value.
    byte[] modulus = pub.getModulus().toByteArray();
    byte[] publicExponent = pub.getPublicExponent().toByteArray();
    byte[] subjectPublicKeyInfo = new byte[] { 0x00 };

    // The public key is stored on token and not private, with an empty label and RSA key type. It
    // may encrypt, wrap and verify, but not verify-recover or derive, and it stays modifiable
    // (368). The modulus length (289) is not given: the token derives it from the modulus.
    int[] attributes = new int[] { 0, 1, 2, 3, 256, 257, 258, 260, 262, 266, 267, 268, 288, 290, 368 };

    Object[] values = new Object[] { PKCS11Object.PUBLIC_KEY, Boolean.TRUE, Boolean.FALSE, new String(""), PKCS11Object.RSA, subjectPublicKeyInfo, alias, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, new BigInteger(modulus), new BigInteger(publicExponent), Boolean.TRUE };
    return saveObject(attributes, values);
  }

  public SmartCardObject saveRSAPrivateKey(RSAPrivateKey priv, byte[] alias) throws SmartCardException, PKCS11Exception {

    byte[] modulus = priv.getModulus().toByteArray();
    byte[] publicExponent = priv.getPublicExponent().toByteArray();
    byte[] privateExponent = priv.getPrivateExponent().toByteArray();
    byte[] primeP = priv.getPrimeP().toByteArray();
    byte[] primeQ = priv.getPrimeQ().toByteArray();
    byte[] primeExponentP = priv.getPrimeExponentP().toByteArray();
    byte[] primeExponentQ = priv.getPrimeExponentQ().toByteArray();
    byte[] crtCoefficient = priv.getCrtCoefficient().toByteArray();
    byte[] subjectPrivateKeyInfo = new byte[] { 0x00 };

    // Stored on the token and private, with an empty label and RSA key type. It is sensitive and
    // may decrypt, unwrap and sign, but not sign-recover or derive, and it is not extractable
    // (354) but stays modifiable (368).
    int[] attributes = new int[] { 0, 1, 2, 3, 256, 257, 258, 259, 261, 263, 264, 265, 268, 288, 290, 291, 292, 293, 294, 295, 296, 354, 368 };

    // The 23 values line up one to one with the 23 attribute codes above, so adding an attribute
    // means inserting its value at the same position.
    Object[] values = new Object[] { PKCS11Object.PRIVATE_KEY, Boolean.TRUE, Boolean.TRUE, new String(""), PKCS11Object.RSA, subjectPrivateKeyInfo, alias, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, new BigInteger(modulus), new BigInteger(publicExponent), new BigInteger(privateExponent), new BigInteger(primeP), new BigInteger(primeQ), new BigInteger(primeExponentP), new BigInteger(primeExponentQ), new BigInteger(crtCoefficient), Boolean.FALSE, Boolean.TRUE };
    return saveObject(attributes, values);
  }

  public SmartCardObject[] generateKeyPair(byte[] alias, int mechanism, int modulusBitSize, byte[] publicExponent) throws PKCS11Exception {

    // The public template gives modulus bits, public exponent, token and ID. The private template
    // asks for token, private and sensitive (259), with the same ID, so both halves can be found
    // later by alias.
    int[] publicAttributes = new int[] { 289, 290, 1, 258 };
    Object[] publicValues = new Object[] { new Integer(modulusBitSize), new BigInteger(publicExponent), Boolean.TRUE, alias };
    int[] privateAttributes = new int[] { 1, 2, 259, 258 };
    Object[] privateValues = new Object[] { Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, alias };

    PKCS11Object[] keys = session.generateKeyPair(mechanism, null, publicAttributes, publicValues, privateAttributes, privateValues);

    // The result lists keys[1] first and keys[0] second, so callers depend on this order.
    return new SmartCardObject[] { new SmartCardObject(keys[1]), new SmartCardObject(keys[0]) };
  }

  public SmartCardObject saveX509Certificate(byte[] alias, X509Certificate certificate) throws SmartCardException, PKCS11Exception {

    int[] attributes = new int[] { 0, 1, 128, 258, 17, 257, 129, 130 };

    // The value is the DER encoding. Subject and issuer are stored as the bytes of the DN's string
    // form in the default charset, not as DER, and the serial number as two's-complement bytes.
    Object[] values = new Object[] { PKCS11Object.CERTIFICATE, Boolean.TRUE, PKCS11Object.X_509, alias, certificate.toByteArray(), certificate.getSubjectDN().toString().getBytes(), certificate.getIssuerDN().toString().getBytes(), certificate.getSerialNumber().toByteArray() };
    return saveObject(attributes, values);
  }

  public SmartCardObject saveX509CertificateKey(byte[] alias, X509Certificate certificate) throws SmartCardException, PKCS11Exception {

    // The certificate is stored only when a private key with the same modulus is already on the
    // card, and KEY_NOT_EXIST is thrown otherwise.
    if (getPrivateKey(certificate) == null)
      throw new SmartCardException(SmartCardException.KEY_NOT_EXIST);
    return saveX509Certificate(alias, certificate);
  }

  public SmartCardObject saveData(byte[] alias, String application, byte[] value) throws SmartCardException, PKCS11Exception {

    // The label is the alias converted to a String, which getData matches against.
    int[] attributes = new int[] { 0, 1, 16, 3, 17 };
    Object[] values = new Object[] { PKCS11Object.DATA, Boolean.TRUE, application, new String(alias), value };
    return saveObject(attributes, values);
  }

  public SmartCardObject saveData(byte[] alias, String application, boolean isValueNew, byte[] value) throws SmartCardException, PKCS11Exception {

    int[] attributes = new int[] { 0, 1, 16, 2, 3, 17 };
    Object[] values = new Object[] { PKCS11Object.DATA, Boolean.TRUE, application, new Boolean(isValueNew), new String(alias), value };
    return saveObject(attributes, values);
  }

  public int sign(SmartCardObject key, int mechanismType, byte[] data, byte[] signature) throws SmartCardException, PKCS11Exception {

    // signInit must come before sign on the same session. The signature buffer must be large
    // enough for the output, which is written from offset 0.
    session.signInit(mechanismType, null, key.getPKCS11Object());
    return session.sign(data, 0, data.length, signature, 0);
  }

  public int sign(byte[] alias, int mechanismType, byte[] data, byte[] signature) throws SmartCardException, PKCS11Exception {

    // Looks up the certificate by alias, turns it into an X509Certificate and signs with the
    // private key whose modulus appears in it.
    return sign(getPrivateKey(getCertificate(alias).toX509Certificate()), mechanismType, data, signature);
  }

  public boolean verify(SmartCardObject key, int mechanismType, byte[] data, byte[] signature) throws PKCS11Exception {

    session.verifyInit(mechanismType, null, key.getPKCS11Object());
    // The whole of the signature array is passed as the signature, so it must hold exactly the
    // signature bytes.
    return session.verify(data, 0, data.length, signature, 0, signature.length);
  }

  public boolean verify(byte[] alias, int mechanismType, byte[] data, byte[] signature) throws SmartCardException, PKCS11Exception {

    // Verifies with the public key matched to the certificate saved under the alias.
    return verify(getPublicKey(getCertificate(alias).toX509Certificate()), mechanismType, data, signature);
  }

  public int encrypt(SmartCardObject key, int mechanismType, byte[] data, byte[] encryptedData) throws SmartCardException, PKCS11Exception {

    // A null key throws OBJ_NOT_EXIST before any operation starts.
    if (key == null)
      throw new SmartCardException(SmartCardException.OBJ_NOT_EXIST);
    session.encryptInit(mechanismType, null, key.getPKCS11Object());
    // The result is the count that session.encrypt reports for output written from offset 0 of
    // encryptedData.
    return session.encrypt(data, 0, data.length, encryptedData, 0);
  }

  public int encrypt(byte[] alias, int mechanismType, byte[] data, byte[] encryptedData) throws SmartCardException, PKCS11Exception {

    return encrypt(getPublicKey(getCertificate(alias).toX509Certificate()), mechanismType, data, encryptedData);
  }

  public int decrypt(SmartCardObject key, int mechanismType, byte[] encryptedData, byte[] decryptedData) throws PKCS11Exception {

    // No null check on the key here, unlike encrypt.
    session.decryptInit(mechanismType, null, key.getPKCS11Object());
    return session.decrypt(encryptedData, 0, encryptedData.length, decryptedData, 0);
  }

  public int decrypt(byte[] alias, int mechanismType, byte[] encryptedData, byte[] decryptedData) throws SmartCardException, PKCS11Exception {

    return decrypt(getPrivateKey(getCertificate(alias).toX509Certificate()), mechanismType, encryptedData, decryptedData);
  }

  public byte[] getDataCompressed(byte[] data) throws IOException {

    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
    // The true argument selects raw deflate with no zlib header or checksum, so only a nowrap
    // Inflater, as in getDataDecompressed, can read the result back.
    Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
    DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater);
    dos.write(data);
    // close finishes the deflate stream and flushes the last compressed bytes into baos, so the
    // array must be taken after it.
    dos.close();
    // close does not end a Deflater that the caller gave the stream
    deflater.end();
    return baos.toByteArray();
  }

  public byte[] getDataDecompressed(byte[] data) throws IOException {

    java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(data);
    // Must be nowrap (true) to match getDataCompressed. A standard zlib stream with header would
    // not decode here.
    Inflater inflater = new Inflater(true);
    FilterInputStream is = new InflaterInputStream(bais, inflater);
    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int i = 0;
    // Reads 1024 bytes at a time until read returns -1 at the end of the stream. Empty compressed
    // input therefore gives an empty array.
    while ((i = is.read(buffer)) > 0)
      baos.write(buffer, 0, i);
    is.close();
    inflater.end();
    baos.flush();
    baos.close();
    return baos.toByteArray();
  }

}
