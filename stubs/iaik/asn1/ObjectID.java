// Stand-in for the IAIK class of the same name: an ASN.1 OBJECT IDENTIFIER and the name attributes in use.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

public class ObjectID extends ASN1Object {

  public static final ObjectID country = new ObjectID("2.5.4.6");
  public static final ObjectID locality = new ObjectID("2.5.4.7");
  public static final ObjectID organization = new ObjectID("2.5.4.10");
  public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11");
  public static final ObjectID commonName = new ObjectID("2.5.4.3");
  public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1");

  private final String id;

  public ObjectID(String id) {
    this.id = id;
  }

  public String getID() {
    return id;
  }

  /** The dotted form, as a String. */
  public Object getValue() {
    return id;
  }

  public ASN1Primitive toASN1Primitive() {
    return new ASN1ObjectIdentifier(id);
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && ((ObjectID) o).id.equals(id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return id;
  }
}
