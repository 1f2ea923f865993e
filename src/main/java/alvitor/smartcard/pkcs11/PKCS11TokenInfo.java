/*
 * Holds the token fields reported for a slot, exposes each through a read-only accessor, and
 * renders them as an indented multi-line report. Flag bits are named through PKCS11.flagsToString
 * with this class's flag tables. Counts and memory sizes pass through infinite and unavailable so
 * the sentinel values -1 and 0 print as words, and versions go through PKCS11.versionString.
 */
package alvitor.smartcard.pkcs11;

public class PKCS11TokenInfo
{
	/**
	 * Flag values are successive powers of two, one bit each, so a flags word of 5 means RNG and
	 * LOGIN_REQUIRED.
	 */
	public static final int RNG = 1;
	public static final int WRITE_PROTECTED = 2;
	public static final int LOGIN_REQUIRED = 4;
	public static final int USER_PIN_INITIALIZED = 8;
	public static final int EXCLUSIVE_EXISTS = 16;
	public static final int RESTORE_KEY_NOT_NEEDED = 32;
	public static final int CLOCK_ON_TOKEN = 64;
	public static final int SUPPORTS_PARALLEL = 128;
	public static final int PROTECTED_AUTHENTICATION_PATH = 256;
	public static final int DUAL_CRYPTO_OPERATIONS = 512;
	/**
	 * Sentinels rather than flags: -1 marks a value the token does not report and 0 marks a
	 * session maximum without a practical limit; they are interpreted only when printing.
	 */
	public static final int UNAVAILABLE_INFORMATION = -1;
	public static final int EFFECTIVELY_INFINITE = 0;

	//	flags are numbered from bit zero
	static final int[] flagList =
		{ RNG, WRITE_PROTECTED, LOGIN_REQUIRED, USER_PIN_INITIALIZED,
				EXCLUSIVE_EXISTS, RESTORE_KEY_NOT_NEEDED, CLOCK_ON_TOKEN,
				SUPPORTS_PARALLEL, PROTECTED_AUTHENTICATION_PATH,
				DUAL_CRYPTO_OPERATIONS };

	/**
	 * Must match flagList entry for entry, the name at each index belonging to the flag at that
	 * index.
	 */
	static final String[] flagNames =
		{ "RNG", "WRITE_PROTECTED", "LOGIN_REQUIRED", "USER_PIN_INITIALIZED",
			"EXCLUSIVE_EXISTS", "RESTORE_KEY_NOT_NEEDED", "CLOCK_ON_TOKEN",
			"SUPPORTS_PARALLEL", "PROTECTED_AUTHENTICATION_PATH",
			"DUAL_CRYPTO_OPERATIONS" };

	//	CK_TOKEN_INFO fields
	private String label;
	private String manufacturer;
	private String model;
	private String serialNumber;
	private int flags;
	/**
	 * The two maxima may hold EFFECTIVELY_INFINITE, and the current counts and memory figures may
	 * hold UNAVAILABLE_INFORMATION, matching the helpers toString applies to them.
	 */
	private int maxSessionCount;
	private int sessionCount;
	private int maxRwSessionCount;
	private int rwSessionCount;
	private int maxPinLen;
	private int minPinLen;
	private int totalPublicMemory;
	private int freePublicMemory;
	private int totalPrivateMemory;
	private int freePrivateMemory;
	private int hardwareVersion;
	private int firmwareVersion;
	/**
	 * May be null, in which case toString leaves the UTC line out.
	 */
	private String utcTime;

	public PKCS11TokenInfo(String label, String manufacturer, String model,
			String serialNumber, int flags, int maxSessionCount,
			int sessionCount, int maxRwSessionCount, int rwSessionCount,
			int maxPinLen, int minPinLen, int totalPublicMemory,
			int freePublicMemory, int totalPrivateMemory, int freePrivateMemory,
			int hardwareVersion, int firmwareVersion, String utcTime)
	{
		this.label = label;
		this.manufacturer = manufacturer;
		this.model = model;
		this.serialNumber = serialNumber;
		this.flags = flags;
		this.maxSessionCount = maxSessionCount;
		this.sessionCount = sessionCount;
		this.maxRwSessionCount = maxRwSessionCount;
		this.rwSessionCount = rwSessionCount;
		this.maxPinLen = maxPinLen;
		this.minPinLen = minPinLen;
		this.totalPublicMemory = totalPublicMemory;
		this.freePublicMemory = freePublicMemory;
		this.totalPrivateMemory = totalPrivateMemory;
		this.freePrivateMemory = freePrivateMemory;
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
		this.utcTime = utcTime;
	}

	public String label()
	{
		return label;
	}

	public String manufacturer()
	{
		return manufacturer;
	}

	public String model()
	{
		return model;
	}

	public String serialNumber()
	{
		return serialNumber;
	}

	public int flags()
	{
		return flags;
	}

	public int maxSessionCount()
	{
		return maxSessionCount;
	}

	public int sessionCount()
	{
		return sessionCount;
	}

	public int maxRwSessionCount()
	{
		return maxRwSessionCount;
	}

	public int rwSessionCount()
	{
		return rwSessionCount;
	}

	public int maxPinLen()
	{
		return maxPinLen;
	}

	public int minPinLen()
	{
		return minPinLen;
	}

	public int totalPublicMemory()
	{
		return totalPublicMemory;
	}

	public int freePublicMemory()
	{
		return freePublicMemory;
	}

	public int totalPrivateMemory()
	{
		return totalPrivateMemory;
	}

	public int freePrivateMemory()
	{
		return freePrivateMemory;
	}

	public int hardwareVersion()
	{
		return hardwareVersion;
	}

	public int firmwareVersion()
	{
		return firmwareVersion;
	}

	public String utcTime()
	{
		return utcTime;
	}

	public String toString()
	{
		// PIN lengths are printed as raw numbers, while session counts and memory sizes go through
		// the sentinel helpers.
		StringBuffer sb = new StringBuffer
		("PKCS11TokenInfo:"
				+ "\n    Label:             "
				+ label
				+ "\n    Manufacturer:      "
				+ manufacturer
				+ "\n    Model:             "
				+ model
				+ "\n    Serial:            "
				+ serialNumber
				+ "\n    Flags:             "
				+ flagsToString(" | ")
				+ "\n    Max sessions:      "
				+ infinite(maxSessionCount)
				+ "\n    Sessions:          "
				+ unavailable(sessionCount)
				+ "\n    Max RW sessions:   "
				+ infinite(maxRwSessionCount)
				+ "\n    RW sessions:       "
				+ unavailable(rwSessionCount)
				+ "\n    Max PIN len:       "
				+ maxPinLen
				+ "\n    Min PIN len:       "
				+ minPinLen
				+ "\n    Total public mem:  "
				+ unavailable(totalPublicMemory)
				+ "\n    Free public mem:   "
				+ unavailable(freePublicMemory)
				+ "\n    Total private mem: "
				+ unavailable(totalPrivateMemory)
				+ "\n    Free private mem:  "
				+ unavailable(freePrivateMemory)
				+ "\n    Hardware version:  "
				+ PKCS11.versionString(hardwareVersion)
				+ "\n    Firmware version:  "
				+ PKCS11.versionString(firmwareVersion)
				);
		// Appended separately because the UTC time is optional; a null value adds nothing rather
		// than printing the word null.
		sb.append((utcTime == null)
				? ""
						: "\n    UTC time:           " + utcTime
				);
		return sb.toString();
	}

	public String flagsToString(String separator)
	{
		return PKCS11.flagsToString(flags, flagList, flagNames, separator);
	}

	/**
	 * Only 0 is treated as unlimited here; any other value falls through to unavailable, so -1
	 * still prints as UNAVAILABLE_INFORMATION and 3 prints as 3.
	 */
	String infinite(int count)
	{
		if (count == EFFECTIVELY_INFINITE)
		{
			return "EFFECTIVELY_INFINITE";
		}
		else
		{
			return unavailable(count);
		}
	}

	/**
	 * Maps -1 to its name and formats every other value, including 0, as a decimal number, so free
	 * memory of 0 reads as 0.
	 */
	String unavailable(int value)
	{
		if (value == UNAVAILABLE_INFORMATION)
		{
			return "UNAVAILABLE_INFORMATION";
		}
		else
		{
			return Integer.toString(value);
		}
	}
}
