/*
 * Holds the description, manufacturer, flag bits and version numbers reported for a slot, with one
 * boolean test per known flag and a multi-line text form. Flag text comes from
 * PKCS11.flagsToString over the flagList and flagNames tables, and versions are formatted by
 * PKCS11.versionString.
 */
package alvitor.smartcard.pkcs11;

public class PKCS11SlotInfo
{
	public static final int TOKEN_PRESENT = 0x00000001;
	public static final int REMOVABLE_DEVICE = 0x00000002;
	public static final int HW_SLOT = 0x00000004;
	/**
	 * Kept in step with flagNames, the name at each index belonging to the flag at that index.
	 */
	static int[] flagList =
		{ TOKEN_PRESENT, REMOVABLE_DEVICE, HW_SLOT };
	static String[] flagNames =
		{ "TOKEN_PRESENT", "REMOVABLE_DEVICE", "HW_SLOT" };
	private String description;
	private String manufacturer;
	private int	flags;
	private int hardwareVersion;
	private int firmwareVersion;

	public PKCS11SlotInfo(String description, String manufacturer, int flags,
			int hardwareVersion, int firmwareVersion)
	{
		this.description = description;
		this.manufacturer = manufacturer;
		this.flags = flags;
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
	}

	public String description()
	{
		return description;
	}

	public String manufacturer()
	{
		return manufacturer;
	}

	public int flags()
	{
		return flags;
	}

	public int hardwareVersion()
	{
		return hardwareVersion;
	}

	public int firmwareVersion()
	{
		return firmwareVersion;
	}

	/**
	 * Each test masks one bit, so with flags 0x5 tokenPresent and hardwareSlot are true and
	 * removableDevice is false.
	 */
	public boolean tokenPresent()
	{
		return ((flags & TOKEN_PRESENT) != 0);
	}

	public boolean removableDevice()
	{
		return ((flags & REMOVABLE_DEVICE) != 0);
	}

	public boolean hardwareSlot()
	{
		return ((flags & HW_SLOT) != 0);
	}

	public String toString()
	{
		return "PKCS11SlotInfo:"
				+ "\n    Description:       "
				+ description
				+ "\n    Manufacturer:      "
				+ manufacturer
				+ "\n    Flags:             "
				+ flagsToString(" | ")
				+ "\n    Hardware version:  "
				+ PKCS11.versionString(hardwareVersion)
				+ "\n    Firmware version:  "
				+ PKCS11.versionString(firmwareVersion)
				;
	}

	public String flagsToString(String separator)
	{
		return PKCS11.flagsToString(flags, flagList, flagNames, separator);
	}
}
