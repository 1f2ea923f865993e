// Stand-in for the IAIK trust manager class of the same name: the validity of a certificate's dates.
package iaik.apps.trustmanager;

public class ValidityStatus {

  public static final int VALID = 1;
  /** Valid, but ending within EXPIRING_DAYS. */
  public static final int EXPIRING_SOON = 2;
  public static final int EXPIRED = 3;
  public static final int NOT_YET_VALID = 4;

  public static final int EXPIRING_DAYS = 30;

  private ValidityStatus() {
  }
}
