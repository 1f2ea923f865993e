package alvitor.crypto.server;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * <p>Description: documento contenente dati cifrati secondo specifiche S/MIME PKCS#7</p>
 */

public class EncryptedDocument
    extends Document implements CryptoConstants {
  private static final String VERSION = "2.00.001"; // indica la versione del tool corrente
  private static final String VERSION_DATE = "2 giugno 2000"; // indica la data di costruzione di tale versione

  public EncryptedDocument() {}

  /**
   * @param stream Inputstream dal quale si vanno a cercare i byte dell'EncryptedDocument
   * @throws IOException
   */
  public EncryptedDocument(InputStream stream) throws IOException {
    super(stream);
  }

  /**
   * @param filename String nome file tramite il quale viene pescato il documento
   * @throws IOException
   */
  public EncryptedDocument(String filename) throws IOException {
    super(filename);
  }

  /**
   * @param content byte[] array di byte per la costruzione del documento
   * @throws IOException impedisce l'uso di setContent se content=null
   */
  public EncryptedDocument(byte[] content) throws IOException {
    super(content);
  }

}
