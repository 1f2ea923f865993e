// Stand-in for the IAIK class of the same name: one X.509 v3 extension.
package iaik.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public class V3Extension {

  private final Extension extension;

  /** value is the DER encoding of the extension's value. */
  public V3Extension(String oid, boolean critical, byte[] value) {
    extension = new Extension(new ASN1ObjectIdentifier(oid), critical, value);
  }

  Extension toExtension() {
    return extension;
  }
}
