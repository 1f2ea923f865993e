// Stand-in for the IAIK trust manager class of the same name: the uses a trusted certificate's key may have.
package iaik.apps.trustmanager;

public class TrustedKeyUsage {

  public boolean digitalSignature;
  public boolean nonRepudiation;
  public boolean encipherment;
}
