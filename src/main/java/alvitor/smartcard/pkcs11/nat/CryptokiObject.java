/*
 * Gives Java access to one token object within a native session: each instance carries only an int
 * object handle and the CryptokiSession it belongs to, and attribute reads and writes, copy, size
 * and destroy are all native methods. The one method written in Java, getAttributeValues, builds a
 * batch read from repeated single-attribute native reads. Both constructors are protected, so
 * instances cannot be built from outside the package except by subclasses.
 */
package alvitor.smartcard.pkcs11.nat;

import alvitor.smartcard.pkcs11.PKCS11Exception;
import alvitor.smartcard.pkcs11.PKCS11Object;
import alvitor.smartcard.pkcs11.PKCS11Session;

import java.math.BigInteger;
import java.util.Date;

/**
 * Implementation of the object handling of PKCS#11.
 *
 */
public class CryptokiObject extends PKCS11Object {

  /**
   * Native object handle. No Java method in this class reads it, and it stays 0 when the
   * no-argument constructor is used.
   */
  private int objectID;

  /**
   * The session mapped in the native layer
   */
  private CryptokiSession session;

  public PKCS11Session getSession() {
    return session;
  }

  /**
   * Leaves session null and objectID 0, so getSession returns null for such an instance.
   */
  protected CryptokiObject() {
  }

  protected CryptokiObject(CryptokiSession nativepkcs11session, int objectID) {
    this.session = nativepkcs11session;
    this.objectID = objectID;
  }


  /**
   * Reads each attribute with its own native getAttributeValue call and keeps the input order, so
   * {a, b} gives {value(a), value(b)}. An empty array gives an empty result without any native
   * call. The first failing read throws, and the values already fetched are lost.
   */
  public Object[] getAttributeValues(int[] attributes) throws PKCS11Exception {
    Object[] values = new Object[attributes.length];

    for (int i = 0; i < attributes.length; i++) {
      values[i] = getAttributeValue(attributes[i]);
    }
    return values;
  }

  public native PKCS11Object copy(int[] attributes, Object[] attributes_values)
                                                                  throws PKCS11Exception;

  public native void destroy() throws PKCS11Exception;

  public native int size() throws PKCS11Exception;

  public native Object getAttributeValue(int attribute) throws PKCS11Exception;

  public native String getStringAttributeValue(int attribute) throws PKCS11Exception;

  public native BigInteger getBigIntegerAttributeValue(int attribute) throws PKCS11Exception;

  public native boolean getBoolAttributeValue(int attribute) throws PKCS11Exception;

  public native Date getDateAttributeValue(int attribute) throws PKCS11Exception;

  public native int getIntAttributeValue(int attribute) throws PKCS11Exception;

  public native byte[] getByteArrayAttributeValue(int attribute) throws PKCS11Exception;

  public native void setAttributeValues(int[] attributes, Object[] attribute_values)
                  throws PKCS11Exception;

  public native void setAttributeValue(int attribute, Object attribute_value)
                  throws PKCS11Exception;

  public native void setIntAttributeValue(int attribute, int attribute_value)
                  throws PKCS11Exception;

  public native void setBoolAttributeValue(int attribute, boolean attribute_value)
                  throws PKCS11Exception;

}
