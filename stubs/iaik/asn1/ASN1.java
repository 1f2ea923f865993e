// Stand-in for the IAIK class of the same name: an ASN.1 object with its encoding.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1 {

  private final ASN1Object object;

  public ASN1(ASN1Object object) {
    this.object = object;
  }

  public ASN1(byte[] encoded) throws CodingException {
    try {
      object = ASN1Object.wrap(ASN1Primitive.fromByteArray(encoded));
    } catch (Exception e) {
      throw new CodingException("Cannot decode: " + e.getMessage());
    }
  }

  /** The component at index of the outer constructed type. */
  public ASN1Object getComponentAt(int index) throws CodingException {
    if (!(object instanceof ConstructedType) || index < 0 || index >= ((ConstructedType) object).countComponents())
      throw new CodingException("No component " + index);
    return ((ConstructedType) object).getComponentAt(index);
  }

  public byte[] toByteArray() {
    return DerCoder.encode(object);
  }
}
