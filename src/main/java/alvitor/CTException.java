/*
 * Checked exception whose message always carries a fixed label, plus the module text when set.
 */
package alvitor;

public class CTException
        extends Exception {
         static String module = "";

  public CTException(String s) {
    super(s);
  }

  public String getMessage() {
    // Null counts as empty.
    if (module == null || module.equals("")) {
      return "CyberTrust Exception: " + super.getMessage();
    }
    else {
      return "CyberTrust Exception (" + module + "): " + super.getMessage();
    }
  }



}
