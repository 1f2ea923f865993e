// Stand-in for the IAIK class of the same name: an ASN.1 OCTET STRING, backed by BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class OCTET_STRING extends ASN1Object {

  private final byte[] value;

  public OCTET_STRING(byte[] value) {
    this.value = value.clone();
  }

  /** The bytes, as a byte[]. */
  public Object getValue() {
    return value.clone();
  }

  public ASN1Primitive toASN1Primitive() {
    return new DEROctetString(value);
  }
}
