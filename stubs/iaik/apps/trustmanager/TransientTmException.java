// Stand-in for the IAIK trust manager class of the same name: a lookup that failed this time.
package iaik.apps.trustmanager;

public class TransientTmException extends Exception {

  public TransientTmException(String message) {
    super(message);
  }
}
