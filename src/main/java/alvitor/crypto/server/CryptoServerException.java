/*
 * Crypto server exception; package-private constructor limits creation to this package.
 */
package alvitor.crypto.server;

import alvitor.CTException;

public class CryptoServerException
        extends CTException {
  static String module = "crypto";

  CryptoServerException(String s) {
    super(s);
  }
}
