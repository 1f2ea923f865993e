/*
 * Defines the unchecked exception raised for cryptoki failures, pairing a numeric return code with
 * a readable message. The int constants name the codes, and errorMessage turns a code into text by
 * finding its index in codes and returning the string at that same index in messages, so the two
 * arrays must stay in matching order. The int constructor derives its message through that lookup,
 * while the String constructor takes free text and records VENDOR_DEFINED as the code. Either way
 * the code is read back with getCode, and the text comes from the inherited getMessage.
 */
package alvitor.smartcard.pkcs11;

/**
 * Describes cryptoki exceptions.
 */
public class PKCS11Exception extends RuntimeException
{
    /**
     * Zero is in the lookup table too, so an exception built from it reads as a successful
     * completion; the String constructor never yields this code.
     */
    public static final int OK = 0x00;
    /** Function should be canceled */
    public static final int CANCEL = 0x01;
    /** Not enough memory on host */
    public static final int HOST_MEMORY = 0x02;
    /** Slot ID is invalid */
    public static final int SLOT_ID_INVALID = 0x03;
    /**
     * No constant is declared for 0x04, so that value misses the table scan and errorMessage
     * reports it as an unknown error; this code itself maps to the unrecoverable-error text.
     */
    public static final int GENERAL_ERROR = 0x05;
    /** The requested function could not be performed */
    public static final int FUNCTION_FAILED = 0x06;
    /** Supplied arguments not appropriate */
    public static final int ARGUMENTS_BAD = 0x07;
    /** No new events available */
    public static final int NO_EVENT = 0x08;
    /** Native thread support required */
    public static final int NEED_TO_CREATE_THREADS = 0x09;
    /** Locking not available */
    public static final int CANT_LOCK = 0xa;

    /** Attribute is read-only */
    public static final int ATTRIBUTE_READ_ONLY = 0x10;
    /** Attribute is sensitive and cannot be revealed */
    public static final int ATTRIBUTE_SENSITIVE = 0x11;
    /** Attribute type is invalid */
    public static final int ATTRIBUTE_TYPE_INVALID = 0x12;
    /** Attribute value is invalid */
    public static final int ATTRIBUTE_VALUE_INVALID = 0x13;

    /** Data are invalid */
    public static final int DATA_INVALID = 0x20;
    /** invalid data length */
    public static final int DATA_LEN_RANGE = 0x21;

    /** Device error */
    public static final int DEVICE_ERROR = 0x30;
    /** Not enough memory on device */
    public static final int DEVICE_MEMORY = 0x31;
    /** Device has been removed */
    public static final int DEVICE_REMOVED = 0x32;

    /** Encrypted data is invalid */
    public static final int ENCRYPTED_DATA_INVALID = 0x40;
    /** Encrypted data length is out of range */
    public static final int ENCRYPTED_DATA_LEN_RANGE = 0x41;

    /** Function has been canceled */
    public static final int FUNCTION_CANCELED = 0x50;
    /** No function is executing in parallel */
    public static final int FUNCTION_NOT_PARALLEL = 0x51;
    /** Function is executing in parallel */
    public static final int FUNCTION_PARALLEL = 0x52;
    /** The requested function is not supported */
    public static final int FUNCTION_NOT_SUPPORTED = 0x54;

    /** Key handle is invalid */
    public static final int KEY_HANDLE_INVALID = 0x60;
    /** Key size is out of range */
    public static final int KEY_SIZE_RANGE = 0x62;
    /** Key type is inconsistent with mechanism */
    public static final int KEY_TYPE_INCONSISTENT = 0x63;
    /** Key not needed, extraneous key supplied */
    public static final int KEY_NOT_NEEDED = 0x64;
    /** Key has been changed */
    public static final int KEY_CHANGED = 0x65;
    /** Key needed, no key supplied */
    public static final int KEY_NEEDED = 0x66;
    /**
     * The constants from here on carry no doc comment; their meaning is the string at the same
     * position in messages, for this one the text about a key value that cannot be digested.
     */
    public static final int KEY_INDIGESTIBLE = 0x67;
    public static final int KEY_FUNCTION_NOT_PERMITTED = 0x68;
    public static final int KEY_NOT_WRAPPABLE = 0x69;
    public static final int KEY_UNEXTRACTABLE = 0x6a;

    public static final int MECHANISM_INVALID = 0x70;
    public static final int MECHANISM_PARAM_INVALID = 0x71;

    /**
     * Neither 0x80 nor 0x81 has a constant, so an exception built from either gets the
     * unknown-error text with its hex value.
     */
    public static final int OBJECT_HANDLE_INVALID = 0x82;

    public static final int OPERATION_ACTIVE = 0x90;
    public static final int OPERATION_NOT_INITIALIZED = 0x91;

    public static final int PIN_INCORRECT = 0xa0;
    /**
     * Going by their texts in messages, this code and PIN_LEN_RANGE concern the characters and the
     * length of a new PIN.
     */
    public static final int PIN_INVALID = 0xa1;
    public static final int PIN_LEN_RANGE = 0xa2;
    public static final int PIN_EXPIRED = 0xa3;
    public static final int PIN_LOCKED = 0xa4;

    public static final int SESSION_CLOSED = 0xb0;
    public static final int SESSION_COUNT = 0xb1;
    public static final int SESSION_EXCLUSIVE_EXISTS = 0xb2;
    public static final int SESSION_HANDLE_INVALID = 0xb3;
    public static final int SESSION_PARALLEL_NOT_SUPPORTED = 0xb4;
    public static final int SESSION_READ_ONLY = 0xb5;
    public static final int SESSION_EXISTS = 0xb6;
    /**
     * This code and the next both carry texts saying the SO cannot be logged in, differing in
     * whether the existing session is read-only or read/write SO.
     */
    public static final int SESSION_READ_ONLY_EXISTS = 0xb7;
    public static final int SESSION_READ_WRITE_SO_EXISTS = 0xb8;
    public static final int SIGNATURE_INVALID = 0xc0;
    public static final int SIGNATURE_LEN_RANGE = 0xc1;
    public static final int TEMPLATE_INCOMPLETE = 0xd0;
    public static final int TEMPLATE_INCONSISTENT = 0xd1;

    /** Slot does not contain a token */
    public static final int TOKEN_NOT_PRESENT = 0xe0;
    /** The token was not recognized */
    public static final int TOKEN_NOT_RECOGNIZED = 0xe1;
    /** Token is write-protected */
    public static final int TOKEN_WRITE_PROTECTED = 0xe2;
    public static final int UNWRAPPING_KEY_HANDLE_INVALID = 0xf0;
    public static final int UNWRAPPING_KEY_SIZE_RANGE = 0xf1;
    public static final int UNWRAPPING_KEY_TYPE_INCONSISTENT = 0xf2;
    /**
     * From here the values exceed one byte; errorMessage scans them like any other, and unlisted
     * values nearby would print three hex digits in the fallback text.
     */
    public static final int USER_ALREADY_LOGGED_IN = 0x100;
    public static final int USER_NOT_LOGGED_IN = 0x101;
    public static final int USER_PIN_NOT_INITIALIZED = 0x102;
    public static final int USER_TYPE_INVALID = 0x103;
    public static final int USER_ANOTHER_ALREADY_LOGGED_IN = 0x104;
    public static final int USER_TOO_MANY_TYPES = 0x105;
    public static final int WRAPPED_KEY_INVALID = 0x110;
    /**
     * 0x111 sits between the two wrapped-key codes without a constant and falls through to the
     * unknown-error text.
     */
    public static final int WRAPPED_KEY_LEN_RANGE = 0x112;
    public static final int WRAPPING_KEY_HANDLE_INVALID = 0x113;
    public static final int WRAPPING_KEY_SIZE_RANGE = 0x114;
    public static final int WRAPPING_KEY_TYPE_INCONSISTENT = 0x115;
    public static final int RANDOM_SEED_NOT_SUPPORTED = 0x120;
    public static final int RANDOM_NO_RNG = 0x121;
    public static final int INSERTION_CALLBACK_SET = 0x140;
    public static final int INSERTION_CALLBACK_NOT_SUPPORTED = 0x141;
    public static final int BUFFER_TOO_SMALL = 0x150;
    public static final int SAVED_STATE_INVALID = 0x160;
    public static final int INFORMATION_SENSITIVE = 0x170;
    public static final int STATE_UNSAVEABLE = 0x180;
    public static final int CRYPTOKI_NOT_INITIALIZED = 0x190;
    public static final int CRYPTOKI_ALREADY_INITIALIZED = 0x191;
    public static final int MUTEX_BAD = 0x1a0;
    public static final int MUTEX_NOT_LOCKED = 0x1a1;
    /**
     * 0x80000000 is the int sign bit, Integer.MIN_VALUE, so errorMessage treats every negative
     * code as vendor defined, not just this exact value.
     */
    public static final int VENDOR_DEFINED = 0x80000000;

    /**
     * The message is computed from the code before the field is set, for example 0xa0 gives the
     * text "Pin is incorrect" and getCode then returns 0xa0.
     */
    public PKCS11Exception (int errorcode)
    { super (errorMessage (errorcode)); code = errorcode; }

    /**
     * Free-text failures get VENDOR_DEFINED as their code, so getCode returns -2147483648 and
     * callers can spot them with the same sign-bit test errorMessage uses.
     */
    public PKCS11Exception (String msg)
    { super (msg); code = VENDOR_DEFINED; }

    public int getCode ()
	{ return code; }
    /**
     * Set by both constructors; it is package-visible and not final, so other classes in this
     * package can change it after construction.
     */
    int code;

    /**
     * Resolution order is the vendor mask first, then a linear scan of codes, then a hexadecimal
     * fallback, so for any int it returns a non-null string and does not throw.
     */
    static String errorMessage (int code)
    {
	// For example 0x80000005 has the top bit set and returns the vendor text without scanning the
	// table.
	if ((code & VENDOR_DEFINED) == VENDOR_DEFINED)
	    return "Vendor defined error";
	// The bound is messages.length, 87, one less than the 88 entries in codes, so the trailing
	// VENDOR_DEFINED entry is never compared; vendor codes have already returned above.
	for (int i = 0; i < messages.length; i++) {
	    // The first match wins, so if a value were ever listed twice only the earlier message
	    // would be reachable.
	    if (codes [i] == code)
	        return messages [i];
	}
	// Integer.toHexString gives lowercase digits without padding, so code 0x04 yields "Unknown
	// error (0x4)" and 0x111 yields "Unknown error (0x111)".
	return "Unknown error (0x" + Integer.toHexString (code) + ")";
    }

    /**
     * Parallel to messages: the entry at each index must name the code whose text sits at the same
     * index there, so a new constant needs an entry at matching positions in both arrays. The
     * trailing hex comments echo the constant values. Being final only fixes the array reference;
     * its elements can still be reassigned within the package.
     */
    static final int codes [] = {
	OK,				/* 00 */
	CANCEL,				/* 01 */
	HOST_MEMORY,			/* 02 */
	SLOT_ID_INVALID,			/* 03 */
	GENERAL_ERROR,			/* 05 */
	FUNCTION_FAILED,			/* 06 */
	ARGUMENTS_BAD,			/* 07 */
	NO_EVENT,				/* 08 */
	NEED_TO_CREATE_THREADS,			/* 09 */
	CANT_LOCK,				/* 0a */
	ATTRIBUTE_READ_ONLY,			/* 10 */
	ATTRIBUTE_SENSITIVE,			/* 11 */
	ATTRIBUTE_TYPE_INVALID,			/* 12 */
	ATTRIBUTE_VALUE_INVALID,		/* 13 */
	DATA_INVALID,			/* 20 */
	DATA_LEN_RANGE,			/* 21 */
	DEVICE_ERROR,			/* 30 */
	DEVICE_MEMORY,			/* 31 */
	DEVICE_REMOVED,			/* 32 */
	ENCRYPTED_DATA_INVALID,			/* 40 */
	ENCRYPTED_DATA_LEN_RANGE,		/* 41 */
	FUNCTION_CANCELED,			/* 50 */
	FUNCTION_NOT_PARALLEL,			/* 51 */
	FUNCTION_PARALLEL,			/* 52 */
	FUNCTION_NOT_SUPPORTED,			/* 54 */
	KEY_HANDLE_INVALID,			/* 60 */
	KEY_SIZE_RANGE,			/* 62 */
	KEY_TYPE_INCONSISTENT,			/* 63 */
	KEY_NOT_NEEDED,			/* 64 */
	KEY_CHANGED,			/* 65 */
	KEY_NEEDED,			/* 66 */
	KEY_INDIGESTIBLE,			/* 67 */
	KEY_FUNCTION_NOT_PERMITTED,		/* 68 */
	KEY_NOT_WRAPPABLE,			/* 69 */
	KEY_UNEXTRACTABLE,			/* 6a */
	MECHANISM_INVALID,			/* 70 */
	MECHANISM_PARAM_INVALID,		/* 71 */
	OBJECT_HANDLE_INVALID,			/* 82 */
	OPERATION_ACTIVE,			/* 90 */
	OPERATION_NOT_INITIALIZED,		/* 91 */
	PIN_INCORRECT,			/* a0 */
	PIN_INVALID,			/* a1 */
	PIN_LEN_RANGE,			/* a2 */
	PIN_EXPIRED,			/* a3 */
	PIN_LOCKED,			/* a4 */
	SESSION_CLOSED,			/* b0 */
	SESSION_COUNT,			/* b1 */
	SESSION_EXCLUSIVE_EXISTS,		/* b2 */
	SESSION_HANDLE_INVALID,			/* b3 */
	SESSION_PARALLEL_NOT_SUPPORTED,		/* b4 */
	SESSION_READ_ONLY,			/* b5 */
	SESSION_EXISTS,			/* b6 */
	SESSION_READ_ONLY_EXISTS,		/* b7 */
	SESSION_READ_WRITE_SO_EXISTS,		/* b8 */
	SIGNATURE_INVALID,			/* c0 */
	SIGNATURE_LEN_RANGE,			/* c1 */
	TEMPLATE_INCOMPLETE,			/* d0 */
	TEMPLATE_INCONSISTENT,			/* d1 */
	TOKEN_NOT_PRESENT,			/* e0 */
	TOKEN_NOT_RECOGNIZED,			/* e1 */
	TOKEN_WRITE_PROTECTED,			/* e2 */
	UNWRAPPING_KEY_HANDLE_INVALID,		/* f0 */
	UNWRAPPING_KEY_SIZE_RANGE,		/* f1 */
	UNWRAPPING_KEY_TYPE_INCONSISTENT,	/* f2 */
	USER_ALREADY_LOGGED_IN,			/* 100 */
	USER_NOT_LOGGED_IN,			/* 101 */
	USER_PIN_NOT_INITIALIZED,		/* 102 */
	USER_TYPE_INVALID,			/* 103 */
	USER_ANOTHER_ALREADY_LOGGED_IN,		/* 104 */
	USER_TOO_MANY_TYPES,			/* 105 */
	WRAPPED_KEY_INVALID,			/* 110 */
	WRAPPED_KEY_LEN_RANGE,			/* 112 */
	WRAPPING_KEY_HANDLE_INVALID,		/* 113 */
	WRAPPING_KEY_SIZE_RANGE,		/* 114 */
	WRAPPING_KEY_TYPE_INCONSISTENT,		/* 115 */
	RANDOM_SEED_NOT_SUPPORTED,		/* 120 */
	RANDOM_NO_RNG,				/* 121 */
	INSERTION_CALLBACK_SET,			/* 140 */
	INSERTION_CALLBACK_NOT_SUPPORTED,	/* 141 */
	BUFFER_TOO_SMALL,			/* 150 */
	SAVED_STATE_INVALID,			/* 160 */
	INFORMATION_SENSITIVE,			/* 170 */
	STATE_UNSAVEABLE,			/* 180 */
	CRYPTOKI_NOT_INITIALIZED,		/* 190 */
	CRYPTOKI_ALREADY_INITIALIZED,		/* 191 */
	MUTEX_BAD,				/* 1a0 */
	MUTEX_NOT_LOCKED,			/* 1a1 */
	VENDOR_DEFINED,
    };

    /**
     * Read only by index through errorMessage; adding or removing one string without the matching
     * change in codes shifts every later text onto a neighbouring code.
     */
    static final String messages [] = {
	"Function has completed successfully",
	"Function should be canceled",
	"Not enough memory on host",
	"Slot ID is invalid",
	"Unrecoverable error",
	"The requested function could not be performed",
	"Supplied arguments not appropriate",
	"No new events available",
	"Native thread support required",
	"Locking not available",
	"Attribute is read-only",
	"Attribute is sensitive and cannot be revealed",
	"Attribute type is invalid",
	"Attribute value is invalid",
	"Data is invalid",
	"Invalid data length",
	"Device error",
	"Not enough memory on device",
	"Device has been removed",
	"Encrypted data is invalid",
	"Encrypted data length is out of range",
	"Function has been canceled",
	"No function is executing in parallel",
	"Function is executing in parallel",
	"The requested function is not supported",
	"Key handle is invalid",
	"Key size is out of range",
	"Key type is inconsistent with mechanism",
	"Key not needed, extraneous key supplied",
	"Key has been changed",
	"Key needed, no key supplied",
	"The value of the specified key cannot be digested",
	"Function not permitted for this key",
	"Key cannot be wrapped",
	"Key is unextractable",
	"Mechanism invalid",
	"Mechanism parameter is invalid",
	"Object handle is invalid",
	"Another operation is already active",
	"Operation has not been initialized",
	"Pin is incorrect",
	"New PIN cotains invalid characters",
	"New PIN length is out of range",
	"Pin has expired",
	"Pin is locked",
	"Session has been closed",
	"Session limits have been reached",
	"An exclusive session already exists",
	"Session handle is invalid",
	"Parallel execution is not supported",
	"Session is read-only",
	"A session with the token is already open",
	"A read-only session already exists and the SO cannot be logged in",
	"A read/write SO session already exists and the SO cannot be logged in",
	"Signature is invalid",
	"Signature length is out of range",
	"Template is incomplete",
	"Template is inconsistent",
	"Slot does not contain a token",
	"The token was not recognized",
	"Token is write-protected",
	"Unwrapping key handle is invalid",
	"Unwrapping key size is out of range",
	"Unwrapping key is inconsistent with mechanism",
	"A user is already logged in",
	"A user is not logged in",
	"The user's PIN has not been initialized",
	"User type is invalid",
	"Another user is already logged in",
	"Too many users logged in",
	"Wrapped key is invalid",
	"Wrapped key length is out of range",
	"Wrapping key handle is invalid",
	"Wrapping key size is invalid",
	"Wrapping key type is inconsistent with mechanism",
	"Random number generator does not accept seeding",
	"The token does not have a random number generator",
	"Insertion_CALLBACK_SET",
	"The slot does not support token insertion callbacks",
	"Buffer too small",
	"The saved operations state is invalid and cannot be restored",
	"The requested information is sensitive and cannot be revealed",
	"The operations state cannot be saved",
	"Cryptoki is not yet initialized",
	"Cryptoki is already initialized",
	"Mutex object is bad",
	"Mutex is not locked"
    };
}
