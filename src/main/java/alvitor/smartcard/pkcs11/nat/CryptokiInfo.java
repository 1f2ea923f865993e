package alvitor.smartcard.pkcs11.nat;

import alvitor.smartcard.pkcs11.PKCS11Info;

/**
 * PKCS11Info extended by the version of the native wrapper.
 *
 */
public class CryptokiInfo extends PKCS11Info {

  private String wrapperVersion;

  /**
   * Returns the version string of the API Wrapper.
   *
   * @return the version string of the API Wrapper
   */
  public String wrapperVersion() {
    return wrapperVersion;
  }


  /**
   * Passes the library fields to PKCS11Info unchanged and keeps only apiVer, which
   * wrapperVersion() and toString() then report.
   */
  public CryptokiInfo(int CKversion, String manufacturer, int flags, String libDescr,
                    int libVersion, String apiVer) {
    super(CKversion, manufacturer, flags, libDescr, libVersion);
    wrapperVersion = apiVer;
  }

  public String toString() {
    return super.toString() + "\n    Wrapper version:  " + wrapperVersion;
  }
}
