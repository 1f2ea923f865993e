// Stand-in for the IAIK trust manager class of the same name: the stored files fail their check.
package iaik.apps.trustmanager;

public class TrustmanagerPolicyException extends TrustmanagerException {

  public TrustmanagerPolicyException(String message) {
    super(message);
  }
}
