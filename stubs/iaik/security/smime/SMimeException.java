// Stand-in for the IAIK class of the same name: an S/MIME processing error.
package iaik.security.smime;

import iaik.pkcs.PKCSException;

public class SMimeException extends PKCSException {

  public SMimeException(String message) {
    super(message);
  }
}
