/*
 * Holds the state code, flag bits and device error reported for a session and turns them into
 * readable text. Flags are decoded through PKCS11.flagsToString using the paired flagList and
 * flagNames tables, while the state is a small code looked up in stateStrings.
 */
package alvitor.smartcard.pkcs11;

public class PKCS11SessionInfo
{
	public static final int EXCLUSIVE_SESSION = 0x00000001;
	public static final int RW_SESSION = 0x00000002;
	public static final int SERIAL_SESSION = 0x00000004;
	public static final int INSERTION_CALLBACK = 0x00000008;
	public static final int RO_PUBLIC_SESSION = 0;
	public static final int RO_USER_FUNCTIONS = 1;
	public static final int RW_PUBLIC_SESSION = 2;
	public static final int RW_USER_FUNCTIONS = 3;
	public static final int RW_SO_FUNCTIONS = 4;
	/**
	 * flagList and flagNames are kept in step, entry for entry, so the name at each index belongs
	 * to the flag at that index.
	 */
	private static final int[] flagList =
		{ EXCLUSIVE_SESSION, RW_SESSION, SERIAL_SESSION, INSERTION_CALLBACK,
		};
	private static final String[] flagNames =
		{
				"EXCLUSIVE_SESSION",
				"RW_SESSION",
				"SERIAL_SESSION",
				"INSERTION_CALLBACK",
		};
	private static final String[] stateStrings =
	{
		"RO_PUBLIC_SESSION",
		"RO_USER_FUNCTIONS",
		"RW_PUBLIC_SESSION",
		"RW_USER_FUNCTIONS",
		"RW_SO_FUNCTIONS",
	};

	private int	state;
	private int	flags;
	private int deviceError;

	public PKCS11SessionInfo(int state, int flags, int deviceError)
	{
		this.state = state;
		this.flags = flags;
		this.deviceError = deviceError;
	}

	public int state()
	{
		return state;
	}

	public int flags()
	{
		return flags;
	}

	public int deviceError()
	{
		return deviceError;
	}

	public String toString()
	{
		return
				"state="
				+ stateToString()
				+ ", flags="
				+ flagsToString("|")
				+ ", deviceError="
				+ deviceError;
	}

	public String flagsToString(String separator)
	{
		return PKCS11.flagsToString(flags, flagList, flagNames, separator);
	}

	public String stateToString()
	{
		return stateToString(state);
	}

	public static String stateToString(int state)
	{
		// State codes run from 0 to 4 and index stateStrings directly, so a code outside that
		// range, such as 7, is printed as its number instead of overrunning the array.
		if (
				(state < RO_PUBLIC_SESSION)
				||
				(state > RW_SO_FUNCTIONS)
				)
		{
			return Integer.toString(state);
		}
		return stateStrings[state];
	}
}
