// Stand-in for the IAIK class of the same name: an ASN.1 encoding or decoding error.
package iaik.asn1;

public class CodingException extends Exception {

  public CodingException(String message) {
    super(message);
  }
}
