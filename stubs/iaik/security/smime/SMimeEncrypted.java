// Stand-in for the IAIK class of the same name: the S/MIME form of a PKCS#7 EnvelopedData, kept as
// plain DER, as this library reads it back.
package iaik.security.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

public class SMimeEncrypted extends EnvelopedDataStream {

  /** Reads an EnvelopedData. */
  public SMimeEncrypted(InputStream in) throws IOException {
    parse(in.readAllBytes());
  }

  /** An EnvelopedData to make; keyLength -1 takes the algorithm's default. */
  public SMimeEncrypted(InputStream content, AlgorithmID algorithm, int keyLength)
      throws NoSuchAlgorithmException, IOException {
    prepare(content.readAllBytes(), algorithm, keyLength);
  }

  public SMimeEncrypted(byte[] content, AlgorithmID algorithm, int keyLength) throws NoSuchAlgorithmException {
    prepare(content, algorithm, keyLength);
  }

  public void addRecipient(X509Certificate certificate, AlgorithmID keyEncryption)
      throws SMimeException, NoSuchAlgorithmException {
    try {
      recipient(certificate, keyEncryption);
    } catch (PKCSException e) {
      throw new SMimeException(e.getMessage());
    }
  }

  public void decryptSymmetricKey(Key key, int index) throws SMimeException, InvalidKeyException {
    try {
      super.decryptSymmetricKey(key, index);
    } catch (PKCSException e) {
      throw new SMimeException(e.getMessage());
    }
  }
}
