package alvitor.smartcard.pkcs11;

/**
 * Java wrapper for the basic PKCS11 cryptoki functions.
 */
public abstract class PKCS11 {
    protected PKCS11 ()
	{ }

    public abstract PKCS11Info getInfo ()
	throws PKCS11Exception;

    public abstract PKCS11Slot[] getSlotList (boolean tokenPresent)
	throws PKCS11Exception;

    // returns first slot with a token present, else null
    public PKCS11Slot getFirstTokenSlot ()
	throws PKCS11Exception
    {
	PKCS11Slot		list [];

	list = getSlotList (true);
	if (list.length > 0)
	    return list [0];
	return null;
    }

    /**
     * This method may be used to see the next slot event.
     * It may be blocking or non-blocking.
     *
     * @param blocking to see if the method may block
     * @exception PKCS11Exception on failure
     */
    public abstract PKCS11Slot waitForSlotEvent (boolean blocking)
	throws PKCS11Exception;

    public String toString ()
	{ try {
	    return getInfo ().toString ();
	} catch (PKCS11Exception e) {
	    // Callers receive a plain RuntimeException holding only the text, so the code from getCode
	    // is lost.
	    throw new RuntimeException (e.toString ());
	} }

    /**
     * Names each set mask in array order and clears its bits; any bits left over go last in hex.
     * For example, flags 0xD with masks {1,4}, names {"A","B"} and separator "|" gives "A|B|0x8",
     * and flags 0 gives "". name needs at least mask.length entries.
     */
    static String flagsToString (
	int			flags,
	int	 		mask [],
	String			name [],
	String			separator)
    {
	StringBuffer	buf = new StringBuffer (64);
	int			m;
	String		sep = "";

	for (m = 0; m < mask.length; m++) {
	    if ((mask [m] & flags) == 0)
		continue;
	    buf.append (sep);
	    buf.append (name [m]);
	    flags &= ~(mask [m]);
	    sep = separator;
	}
	if (flags != 0) {
	    buf.append (sep);
	    buf.append ("0x");
	    buf.append (Integer.toString (flags, 16));
	}
	return buf.toString ();
    }

    static String versionString (int version)
    {
	StringBuffer buf = new StringBuffer ();
	// The major number is the high byte. The minor number is the low byte printed as two digits,
	// with a trailing zero dropped: 0x020B gives "2.11", 0x0214 gives "2.2" and 0x0205 gives
	// "2.05".
	int high = version >> 8;
	int low = version & 0xff;

	buf.append (high);
	buf.append (".");
	buf.append (low / 10);
	if ((low % 10) != 0) {
	    buf.append (low % 10);
	}
	return buf.toString ();
    }
}
