package alvitor.smartcard.pkcs11;

/**
* This class is used to return information specific to a mechanism in a slot.
*/
public class PKCS11MechanismInfo {
  /**
   * Bit masks that can be ORed together in flags. EXTENSION is the int sign bit, so flags with it
   * set are negative.
   */
  public final static int HW                 = 0x00000001;
  public final static int ENCRYPT            = 0x00000100;
  public final static int DECRYPT            = 0x00000200;
  public final static int DIGEST             = 0x00000400;
  public final static int SIGN               = 0x00000800;
  public final static int SIGN_RECOVER       = 0x00001000;
  public final static int VERIFY             = 0x00002000;
  public final static int VERIFY_RECOVER     = 0x00004000;
  public final static int GENERATE           = 0x00008000;
  public final static int GENERATE_KEY_PAIR  = 0x00010000;
  public final static int WRAP               = 0x00020000;
  public final static int UNWRAP             = 0x00040000;
  public final static int DERIVE             = 0x00080000;
  public final static int EXTENSION          = 0x80000000;

  /**
   * Parallel to flagNames: same length and order. Each mask is paired with the name at the same
   * index.
   */
  static final int[] flagList = { HW, ENCRYPT, DECRYPT, DIGEST, SIGN,
                          SIGN_RECOVER, VERIFY, VERIFY_RECOVER, GENERATE,
                          GENERATE_KEY_PAIR, WRAP, UNWRAP, DERIVE, EXTENSION };
  static final String[] flagNames = { "HW", "ENCRYPT", "DECRYPT", "DIGEST",
  			"SIGN", "SIGN_RECOVER", "VERIFY", "VERIFY_RECOVER", "GENERATE", 
  			"GENERATE_KEY_PAIR", "WRAP", "UNWRAP", "DERIVE", "EXTENSION" };

  private int minKeySize;
  private int maxKeySize;
  private int flags;

  /**
   *  constructs a new PKCS11MechanismInfo instance.
   */
  public PKCS11MechanismInfo(int minKeySize, int maxKeySize, int flags){
    // Values are stored as given. A minimum above the maximum is not rejected.
    this.minKeySize = minKeySize;
    this.maxKeySize = maxKeySize;
    this.flags      = flags;
  }


  /**
   * returns the minimum key size value.
   */
  public int minKeySize(){ return minKeySize; }


  /**
   * returns the maximum key size value.
   */
  public int maxKeySize(){ return maxKeySize; }


  /**
   * returns the mechanism flags, The flags indicates the functions of the 
   * mechanism that are supported with a boolean OR.
   */
  public int flags(){ return flags; }


  /**
   * returns a String representation of the mechanism info.
   * 
   * @return  a String with a readable representation of this info
   */
  @Override
  public String toString(){
    // Uses "|" as the separator, so the output looks like a bitwise OR of flag names.
    return "minKeySize="+minKeySize+", maxKeySize="+maxKeySize
            +", flags="+flagsToString("|");
  }


  /**
   * returns a String representation of the mechanism flags, as PKCS#11
   * keywords (using a supplied separator string).
   *
   * @param   sep  the separator string, e.g. ", ". 
   */
  public String flagsToString(String sep){
  	// Passes the instance flags together with the parallel mask and name tables.
  	return PKCS11.flagsToString(flags, flagList, flagNames, sep);
  }

}
