/*
 * Holds library details as values fixed at construction: the cryptoki and library versions packed
 * into ints, the manufacturer and description text, and a flags word. toString renders both
 * versions through PKCS11.versionString and appends a constant API label built from static
 * strings.
 */
package alvitor.smartcard.pkcs11;

/**
 * Exposes DLL data encoded in the CK_INFO structure.
 */
public class PKCS11Info
{
    public PKCS11Info (
	int			cv,
	String		mID,
	int			flags,
	String		lDesc,
	int			lv
    ) {
	cryptokiVersion = cv;
	manufacturerID = mID;
	this.flags = flags;
	libraryDescription = lDesc;
	libraryVersion = lv;
    }

    public int cryptokiVersion ()
	{ return cryptokiVersion; }
    private int cryptokiVersion;

    public String manufacturerID ()
	{ return manufacturerID; }
    private String manufacturerID;

    public int flags ()
	{ return flags; }
    private int flags;

    public String libraryDescription ()
	{ return libraryDescription; }
    private String libraryDescription;

    public int libraryVersion ()
	{ return libraryVersion; }
    private int libraryVersion;

    private static final String revision = "V 0.3";
    private static final String revdate = "17-10-2000";
    private static final String apiVersion =
	"Cybertrust 2 PKCS11 Wrapper" + revision + " (" + revdate + ")";

    public String apiVersion ()
    { return apiVersion; }

    public String toString ()
    {
	// Each version keeps the major number in the high byte and the minor in the low byte; 0x020B
	// prints as 2.11, 0x0214 as 2.2 since a zero second minor digit is dropped, and 0x0201 as
	// 2.01.
	return "PKCS11Info:"
	    + "\n    Cryptoki version:     "
		    + PKCS11.versionString (cryptokiVersion)
	    + "\n    Manufacturer:         " +  manufacturerID
	    + "\n    Library description:  " +  libraryDescription
	    + "\n    Library version:      "
		+ PKCS11.versionString (libraryVersion)
	    + "\n    Java API version:     " + apiVersion;
    }
}
