package alvitor.smartcard;

import alvitor.smartcard.pkcs11.PKCS11Exception;

/**
 * This is the class that rappresent a Software o Hardware Version 
 * within a smart card.
 * <br>
 * This class is used by different methods, for example inside SmartCardReader.
 * <br>
 * The version is shown by toString() as "major.minor".<br>
 * <br>
 * This class extend java.lang.Object.
 * <br>
 * @see alvitor.smartcard.SmartCardReader#getCryptokiVersion
 * @see alvitor.smartcard.SmartCardReader#getSlotFirmwareVersion
 * @see alvitor.smartcard.SmartCardReader#getSlotHardwareVersion
 * @see alvitor.smartcard.SmartCardReader#getLibraryVersion
 */
public class SmartCardVersion {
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

	private int version;

	/**
	 * Constructs a new SmartCardVersion object rappresentible with
	 * a int
	 * 
 	 * @param v int
 	 * @exception alvitor.smartcard.pkcs11.PKCS11Exception 
	 */
	public SmartCardVersion(int v)
    throws PKCS11Exception {
		// Stored as given; nothing here throws the declared exception.
		version=v;
	}
 
	/**
	 * Return the version Release rappresent as a String.
	 * <br>
	 * 
	 * @return String
	 */
	public String toString() {
		// The bits above the low byte are the major part and the low byte is the minor, printed in
		// decimal without padding. For example, 0x0201 gives "2.1" and 0x0214 gives "2.20".
		return new String( (version>>8) + "." + ( version & 0xFF ) );
	}
}
