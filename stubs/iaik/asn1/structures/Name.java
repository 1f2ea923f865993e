// Stand-in for the IAIK class of the same name: an X.500 distinguished name, backed by BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;
import iaik.security.provider.IAIK;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class Name implements Principal {

  static {
    // Names come first in most uses of the library, so the provider is ready for what follows.
    IAIK.addAsProvider();
  }

  private X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);

  public Name() {
  }

  /** A name from its DER encoding. */
  public Name(byte[] encoded) {
    for (RDN rdn : X500Name.getInstance(encoded).getRDNs())
      builder.addMultiValuedRDN(rdn.getTypesAndValues());
  }

  /** Appends one RDN, in call order. */
  public void addRDN(ObjectID type, String value) {
    builder.addRDN(new ASN1ObjectIdentifier(type.getID()), value);
  }

  /** The value of the first attribute of this type, or null. */
  public String getRDN(ObjectID type) {
    RDN[] rdns = x500Name().getRDNs(new ASN1ObjectIdentifier(type.getID()));
    if (rdns.length == 0)
      return null;
    return ((ASN1String) rdns[0].getFirst().getValue()).getString();
  }

  public byte[] getEncoded() {
    try {
      return x500Name().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private X500Name x500Name() {
    return builder.build();
  }

  public String getName() {
    return toString();
  }

  public boolean equals(Object o) {
    return o instanceof Name && x500Name().equals(((Name) o).x500Name());
  }

  public int hashCode() {
    return x500Name().hashCode();
  }

  public String toString() {
    return x500Name().toString();
  }
}
