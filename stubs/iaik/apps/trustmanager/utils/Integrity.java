// Stand-in for the IAIK trust manager class of the same name: the password that protects the stored
// files. Each file is sealed with an HMAC-SHA256 under a key derived from the password (PBKDF2).
package iaik.apps.trustmanager.utils;

import iaik.apps.trustmanager.TrustmanagerPolicyException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Integrity {

  private static char[] password;

  private Integrity() {
  }

  public static void setPassword(char[] password) {
    Integrity.password = password == null ? null : password.clone();
  }

  /** True when password is the one set. */
  public static boolean isPassword(char[] candidate) {
    return password != null && candidate != null && Arrays.equals(password, candidate);
  }

  private static byte[] mac(char[] password, byte[] salt, byte[] data, int length) throws Exception {
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(password, salt, 10000, 256)).getEncoded();
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    mac.update(salt);
    mac.update(data, 0, length);
    return mac.doFinal();
  }

  /** salt, data, then the MAC of both. */
  public static byte[] seal(byte[] data) throws Exception {
    if (password == null)
      throw new IllegalStateException("No trust manager password set");
    byte[] salt = new byte[16];
    new SecureRandom().nextBytes(salt);
    byte[] mac = mac(password, salt, data, data.length);
    byte[] sealed = new byte[16 + data.length + mac.length];
    System.arraycopy(salt, 0, sealed, 0, 16);
    System.arraycopy(data, 0, sealed, 16, data.length);
    System.arraycopy(mac, 0, sealed, 16 + data.length, mac.length);
    return sealed;
  }

  /** The data of a sealed file, once its MAC checks out under this password. */
  public static byte[] open(byte[] sealed, char[] password) throws Exception {
    if (password == null || sealed.length < 48)
      throw new TrustmanagerPolicyException("Wrong password or damaged file");
    byte[] salt = Arrays.copyOf(sealed, 16);
    byte[] data = Arrays.copyOfRange(sealed, 16, sealed.length - 32);
    if (!MessageDigest.isEqual(mac(password, salt, data, data.length), Arrays.copyOfRange(sealed, sealed.length - 32, sealed.length)))
      throw new TrustmanagerPolicyException("Wrong password or damaged file");
    return data;
  }
}
