// Stand-in for the IAIK class of the same name: a PKCS processing error.
package iaik.pkcs;

public class PKCSException extends Exception {

  public PKCSException(String message) {
    super(message);
  }
}
