// Stand-in for the IAIK class of the same name: DER encoding of ASN.1 objects, backed by BouncyCastle.
package iaik.asn1;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1Encoding;

public class DerCoder {

  private DerCoder() {
  }

  public static byte[] encode(ASN1Object object) {
    try {
      return object.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
