// Stand-in for the IAIK class of the same name: the S/MIME form of a PKCS#7 SignedData, kept as
// plain DER, as this library reads it back.
package iaik.security.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.SignedDataStream;

import java.io.IOException;
import java.io.InputStream;

public class SMimeSigned extends SignedDataStream {

  /** Reads a SignedData. */
  public SMimeSigned(InputStream signedData) throws IOException {
    parse(signedData.readAllBytes());
  }

  /** A SignedData to make over the content, in mode IMPLICIT or EXPLICIT. */
  public SMimeSigned(InputStream content, int mode) throws IOException {
    super(content, mode);
  }

  /**
   * A detached signature to check, as StreamSigner.verifyExplicit uses it: the signature here, the
   * content later through decode. Only SHA-1 digests are used.
   */
  public SMimeSigned(InputStream signature, AlgorithmID[] digests) throws IOException {
    parse(signature.readAllBytes());
    mode = EXPLICIT;
  }

  /** The detached content of a signature given to the constructor above. */
  public void decode(InputStream content) throws IOException {
    this.content = content;
  }
}
