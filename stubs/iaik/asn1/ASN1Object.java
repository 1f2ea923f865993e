// Stand-in for the IAIK class of the same name: the base of the ASN.1 objects, backed by BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public abstract class ASN1Object {

  /** The value: the components of a constructed type, the bytes of an OCTET STRING, and so on. */
  public abstract Object getValue();

  /** The BouncyCastle form of this object. */
  public abstract ASN1Primitive toASN1Primitive();

  /** Wraps a BouncyCastle object in the matching class. */
  public static ASN1Object wrap(ASN1Encodable encodable) {
    final ASN1Primitive primitive = encodable.toASN1Primitive();
    if (primitive instanceof ASN1Sequence) {
      SEQUENCE sequence = new SEQUENCE();
      for (ASN1Encodable component : (ASN1Sequence) primitive)
        sequence.addComponent(wrap(component));
      return sequence;
    }
    if (primitive instanceof ASN1OctetString)
      return new OCTET_STRING(((ASN1OctetString) primitive).getOctets());
    if (primitive instanceof ASN1ObjectIdentifier)
      return new ObjectID(((ASN1ObjectIdentifier) primitive).getId());
    return new ASN1Object() {
      public Object getValue() {
        return primitive;
      }

      public ASN1Primitive toASN1Primitive() {
        return primitive;
      }
    };
  }
}
