// Stand-in for the IAIK class of the same name: byte block comparison.
package iaik.utils;

import java.security.MessageDigest;

public class CryptoUtils {

  private CryptoUtils() {
  }

  /** True when both blocks have the same length and content. */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    return MessageDigest.isEqual(a, b);
  }
}
