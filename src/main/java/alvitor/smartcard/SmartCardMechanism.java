package alvitor.smartcard;

import alvitor.smartcard.pkcs11.PKCS11Exception;
import alvitor.smartcard.pkcs11.PKCS11Mechanism;

/**
 * This is the class that rappresent a Mechanism into a SmartCard<br>.
 * Every SmartCard have a particular an differente set of Mechanisms.<br>
 * A Mechanism can support a set of operations, for example :<br>
 * -- RSA mechanism can support for example Encrypt, Sign operations<br>
 * <br>
 * This class extends java.lang.object<br>
 * <br>
 * example :<br> 
 * Printing the supported operations of a mechanism
 * <code>
 * <br>
 *		System.out.println(<b>m.toString()</b>);<br>
 *		int[] key_size=<b>m.getKeySize()</b>;<br>
 *		if (m.isGenerateKeyPair()) System.out.println("RSA Generate key pair key size "+key_size[0]+"-"+key_size[1]+" bits");<br>
 *		if (m.isSign()) System.out.println("RSA Sign key size "+key_size[0]+"-"+key_size[1]+" bits");<br>
 *		if (m.isEncrypt()) System.out.println("RSA Encrypt key size "+key_size[0]+"-"+key_size[1]+" bits");<br>
 *		if (m.isVerify()) System.out.println("RSA Verify key size "+key_size[0]+"-"+key_size[1]+" bits");<br>
 * <br>
 * </code>
 */
public class SmartCardMechanism {
	private static final	String classVersion="2.01.001";
	private static final	String classDate="23/01/2001";
	/**
	 * @return String
	 */
	public String getClassVersion() {
		return classVersion;
	}

	/**
	 * @return String
	 */
	public String getClassDate() {
		return classDate;
	}

	/**
	 * RSA_PKCS and RSA_PKCS_KEY_PAIR_GEN are mechanism type values to compare with toInteger(),
	 * not flag bits.
	 */
	public static final int RSA_PKCS=1;
	public static final int RSA_PKCS_KEY_PAIR_GEN=0;
	/**
	 * The flag masks are distinct single bits, so one flags value can report several operations at
	 * once.
	 */
	public static final int GENERATE_KEY_PAIR=0x00010000;
	
	public static final int SIGN=0x00000800;
	public static final int VERIFY=0x00002000;
	
	public static final int ENCRYPT=0x00000100;
	public static final int DECRYPT=0x00000200;
	
	
	
	/**
	 * Package-private and set only by the constructor here. Nothing checks that keySizeMin does
	 * not exceed keySizeMax.
	 */
	int mechanismType;
	int flags;
	int keySizeMin;
	int keySizeMax;
	
	public SmartCardMechanism(int mechanismType, int flags, int keySizeMin, int keySizeMax) {
		this.mechanismType=mechanismType;
		this.flags=flags;
		this.keySizeMin=keySizeMin;
		this.keySizeMax=keySizeMax;
	}

	/**
	 * Return a integer rappresent the type of Mechanism.
	 * <br>
	 * Defined Mechanism are RSA_PKCS, ...
	 * <br>
	 * @return int
	 * @exception alvitor.smartcard.pkcs11.PKCS11Exception
	 */
	public int toInteger()
		throws PKCS11Exception {
		// Returns the stored type; nothing here throws, despite the declared exception.
		return mechanismType;
	}
	
	/**
	 * Return a String that discribe mechanisms
	 * @return String
	 */
	public String toString() {
		return PKCS11Mechanism.typeToString(mechanismType);
	}
	
	public boolean isGenerateKeyPair()
	throws PKCS11Exception {
		// Tests one bit and ignores the rest. Flags 0x00000900 make isSign and isEncrypt true and
		// isDecrypt false.
		if ((flags & GENERATE_KEY_PAIR)!=0) 
			return true;
		else
			return false;
	}

	public boolean isSign()
	throws PKCS11Exception {
		if ((flags & SIGN)!=0) 
			return true;
		else
			return false;
	}

	public boolean isVerify()
	throws PKCS11Exception {
		if ((flags & VERIFY)!=0) 
			return true;
		else
			return false;
	}

	public boolean isEncrypt()
	throws PKCS11Exception {
		if ((flags & ENCRYPT)!=0) 
			return true;
		else
			return false;
	}

	public boolean isDecrypt()
	throws PKCS11Exception {
		if ((flags & DECRYPT)!=0) 
			return true;
		else
			return false;
	}
	
	/**
	 * Return the minimum and maximum key size.
	 * @return int[] {min, max}
	 */
	public int[] getKeySize()
	throws PKCS11Exception {
		// A new array is built on each call, so changes made by the caller never reach the stored
		// sizes.
		int key_size[] = new int[2];
		key_size[0]=keySizeMin;
		key_size[1]=keySizeMax;
		return key_size;
	}

}
