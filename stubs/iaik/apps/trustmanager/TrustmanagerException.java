// Stand-in for the IAIK trust manager class of the same name: a trust manager error.
package iaik.apps.trustmanager;

public class TrustmanagerException extends Exception {

  public TrustmanagerException(String message) {
    super(message);
  }
}
