// Stand-in for the IAIK class of the same name: an ASN.1 SEQUENCE, backed by BouncyCastle.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class SEQUENCE extends ConstructedType {

  public ASN1Primitive toASN1Primitive() {
    ASN1EncodableVector vector = new ASN1EncodableVector();
    for (ASN1Object component : components)
      vector.add(component.toASN1Primitive());
    return new DERSequence(vector);
  }
}
