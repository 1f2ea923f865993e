package alvitor.smartcard;

import alvitor.smartcard.pkcs11.PKCS11;
import alvitor.smartcard.pkcs11.PKCS11Exception;
import alvitor.smartcard.pkcs11.PKCS11Slot;
import alvitor.smartcard.pkcs11.nat.CryptokiWrapper;

/**
 * This is the class that define the interface between Smart Card
 * manufactures and the applications based on this interface.
 * <br>
 * This class uses a PKCS11 implementation loaded from a native 
 * library.<br>
 * <br>
 * @see alvitor.smartcard.pkcs11.PKCS11
 */
public class SmartCardReader {
	private static final	String classVersion="2.01.002";
	private static final	String classDate="13/02/2001";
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
	* String contains the name of library to load
	*/
	private static String libraryName=null;
    
    /**
     * Static, so it is shared by every reader. Constructing a reader with a different library name
     * replaces it for existing readers too.
     */
    private static PKCS11 pkcs11;


    /**
     * A snapshot taken at construction that includes empty slots. Every slot index i used below
     * refers to this array.
     */
    PKCS11Slot[] slots;
    
 
	/**
	 * @param library java.lang.String
	 */
	public SmartCardReader(String library) 
		throws PKCS11Exception {
			
		// library must not be null. Everything from the first dot on is dropped, so "pkcs11.dll"
		// becomes "pkcs11" and "a.b.so" becomes "a".
		if (library.indexOf('.')!= -1)
			library=library.substring(0,library.indexOf('.'));		

		// The first call records the name, so the check below loads the library once for it.
		if (libraryName == null)
			libraryName=library;
		
		// reload the native library only when none is loaded or the name changed
		if ((pkcs11 == null) || !(library.equals(libraryName))) {
			libraryName=library;
			pkcs11 = new CryptokiWrapper(libraryName);
		}	
        
        // Slots attached after this point are not seen by the index-based methods.
        slots = listSlots();
	}
	
	public String getLibraryDescription()
    throws PKCS11Exception {
		return pkcs11.getInfo().libraryDescription().toString();
    }

	public SmartCardVersion getCryptokiVersion()
    throws PKCS11Exception {
		return new SmartCardVersion(pkcs11.getInfo().cryptokiVersion());
	}

	public SmartCardVersion getLibraryVersion()
    throws PKCS11Exception {
		return new SmartCardVersion(pkcs11.getInfo().libraryVersion());
	}

	public String getCryptokiManufacturer()
    throws PKCS11Exception {
		return pkcs11.getInfo().manufacturerID().toString();
	}

    /**
     * Return the number of slots.<br>
     * <br>
     * public int getSlots();
     */
	public int getSlots()
    throws PKCS11Exception {
        // false counts every slot, with or without a card; getCards passes true to count only
        // slots with a card present.
        return pkcs11.getSlotList(false).length;
	}

    /**
     * Return the number of card inserted.<br>
     * <br>
     * public int getCards();
     */
	public int getCards()
    throws PKCS11Exception {
        return pkcs11.getSlotList(true).length;
	}    
 
	private PKCS11Slot[] listSlots() 
		throws PKCS11Exception {
		return pkcs11.getSlotList(false);
	}

	/**
	 * Method getSmartCard.<br>
	 * <br>
	 * Return a SmartCard class that rappresent the card inserted
	 * into slot i.
	 * <br>
	 * @param i
	 * @return SmartCard
	 * @exception alvitor.smartcard.pkcs11.PKCS11Exception
	 */
	public SmartCard getSmartCard(int i)
		throws PKCS11Exception {
		// i must be between 0 and slots.length-1; otherwise ArrayIndexOutOfBoundsException is
		// thrown.
		return new SmartCard(slots[i], i);
	}

    /**
     * Return a String that describe a slot.<br>
     * <br>
     * public String getSlotDescription(int slotNumber)<br>
     */
	public String getSlotDescription(int i)
    throws PKCS11Exception {
		return slots[i].getInfo().description();
	}
 
    /**
     * Return a String that contain the identificative
     * of the manufacturer.
     * <br>
     * public String getSlotManufacturer(int slotNumber)<br>
     */
	public String getSlotManufacturer(int i)
		throws PKCS11Exception {
		return slots[i].getInfo().manufacturer();
 	}
 
    /**
     * Return a SmartCardVersion that rappresent the firmware release of
     * slot i.
     * <br>
     * public SmartCardVersion getSlotFirmwareVersion(int slotNumber)<br>
     */
	public SmartCardVersion getSlotFirmwareVersion(int i)
    throws PKCS11Exception {
		return new SmartCardVersion(slots[i].getInfo().firmwareVersion());
	}
 
    /**
     * Return a SmartCardVersion that rappresent the Hardware release of
     * slot i.
     * <br>
     * public SmartCardVersion getSlotHardwareVersion(int slotNumber)<br>
     */
	public SmartCardVersion getSlotHardwareVersion(int i)
    throws PKCS11Exception {
		return new SmartCardVersion(slots[i].getInfo().hardwareVersion());
	}

	public String getSlotInfo(int i)
    throws PKCS11Exception {
        return slots[i].getInfo().toString();
    }
}
