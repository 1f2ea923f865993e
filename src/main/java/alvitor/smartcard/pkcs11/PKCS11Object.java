/*
 * Declares what a PKCS#11 object offers once it is reached through a session: reading attributes
 * in bulk or one at a time as typed Java values, writing them, copying the object with a changed
 * template, destroying it and asking its size, each of which may throw PKCS11Exception. The
 * Integer constants give class, certificate-type and key-type codes for attribute values. Because
 * the three groups reuse the same small numbers, a code means something only next to the attribute
 * it is stored under.
 */
package alvitor.smartcard.pkcs11;

import java.math.BigInteger;
import java.util.Date;

/**
 * Abstract view of one PKCS#11 object (data, certificate or key) reached through a session.
 * The constants are the standard PKCS#11 values of the object classes (CKO_*), the certificate
 * type (CKC_*) and the key types (CKK_*); they are Integers so that they fit attribute templates.
 */
public abstract class PKCS11Object
{
	/** object classes */
	public static final Integer DATA = Integer.valueOf(0x00);
	/**
	 * Integer.valueOf caches every value from -128 to 127, so DATA, X_509 and RSA are the very
	 * same object, and == cannot tell these groups apart.
	 */
	public static final Integer CERTIFICATE = Integer.valueOf(0x01);
	public static final Integer PUBLIC_KEY = Integer.valueOf(0x02);
	public static final Integer PRIVATE_KEY = Integer.valueOf(0x03);
	public static final Integer SECRET_KEY = Integer.valueOf(0x04);

	/** certificate type */
	public static final Integer X_509 = Integer.valueOf(0x00);

	/** key types */
	public static final Integer RSA = Integer.valueOf(0x00);
	public static final Integer DSA = Integer.valueOf(0x01);
	public static final Integer DH = Integer.valueOf(0x02);
	public static final Integer ECDSA = Integer.valueOf(0x03);
	public static final Integer MAYFLY = Integer.valueOf(0x04);
	public static final Integer KEA = Integer.valueOf(0x05);
	/**
	 * Key-type codes jump to 0x10 here, so the secret-key types follow the asymmetric ones
	 * numbered 0x00 to 0x05.
	 */
	public static final Integer GENERIC_SECRET = Integer.valueOf(0x10);
	public static final Integer RC2 = Integer.valueOf(0x11);
	public static final Integer RC4 = Integer.valueOf(0x12);
	public static final Integer DES = Integer.valueOf(0x13);
	public static final Integer DES2 = Integer.valueOf(0x14);
	public static final Integer DES3 = Integer.valueOf(0x15);
	public static final Integer CAST3 = Integer.valueOf(0x17);
	public static final Integer CAST5 = Integer.valueOf(0x18);
	public static final Integer RC5 = Integer.valueOf(0x19);
	public static final Integer IDEA = Integer.valueOf(0x1A);
	public static final Integer SKIPJACK = Integer.valueOf(0x1B);
	public static final Integer BATON = Integer.valueOf(0x1C);
	public static final Integer JUNIPER = Integer.valueOf(0x1D);
	public static final Integer CDMF = Integer.valueOf(0x1E);

	/**
	 * Only subclasses construct objects. Callers get them from a session.
	 */
	protected PKCS11Object()
	{
	}

	public abstract PKCS11Session getSession() throws PKCS11Exception;
	/**
	 * Reads several attributes in one call, given by their numeric types, and returns their values
	 * as an Object array.
	 */
	public abstract Object[] getAttributeValues(int[] attributes) throws PKCS11Exception;
	/**
	 * copy and setAttributeValues take attribute types together with an array of values for them.
	 */
	public abstract PKCS11Object copy(int[] attributes, Object[] attributes_values)
			throws PKCS11Exception;
	public abstract void destroy() throws PKCS11Exception;
	public abstract int size() throws PKCS11Exception;
	/**
	 * Each typed getter reads a single attribute and returns it converted to the named Java type.
	 */
	public abstract Object getAttributeValue(int attribute) throws PKCS11Exception;
	public abstract String getStringAttributeValue(int attribute) throws PKCS11Exception;
	public abstract BigInteger getBigIntegerAttributeValue(int attribute) throws PKCS11Exception;
	public abstract boolean getBoolAttributeValue(int attribute) throws PKCS11Exception;
	public abstract Date getDateAttributeValue(int attribute) throws PKCS11Exception;
	public abstract int getIntAttributeValue(int attribute) throws PKCS11Exception;
	public abstract byte[] getByteArrayAttributeValue(int attribute) throws PKCS11Exception;
	public abstract void setAttributeValues(int[] attributes, Object[] attribute_values)
			throws PKCS11Exception;
	public abstract void setAttributeValue(int attribute, Object attribute_value)
			throws PKCS11Exception;
	public abstract void setIntAttributeValue(int attribute, int attribute_value)
			throws PKCS11Exception;
	public abstract void setBoolAttributeValue(int attribute, boolean attribute_value)
			throws PKCS11Exception;
}
