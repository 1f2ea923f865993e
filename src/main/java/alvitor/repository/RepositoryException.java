package alvitor.repository;

import alvitor.CTException;

/**
 Diese Klasse erzeugt RepositoryException Objekte. Erweitert wird die
 Klasse um die Möglichkeit einen anwendungsspezifischen Fehler-Code
 anzugeben.

 */

public class RepositoryException extends CTException {

  private int errorCode = 0;

  public final static int PIN_ERROR = 1;
  public final static int CARD_SESSION_ERROR = 2;

  RepositoryException(String txt) { super(txt); }

  RepositoryException(String txt, int errorCode) { super(txt);
         this.errorCode = errorCode; }

  /**
   * Liefert den anwendungsspezifischen Fehlercode.
   * @return int Fehlercode
   */
  public int getErrorCode() { return this.errorCode; }

}
