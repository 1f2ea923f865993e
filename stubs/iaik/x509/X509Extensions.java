// Stand-in for the IAIK class of the same name: a list of X.509 v3 extensions.
package iaik.x509;

import java.util.Enumeration;
import java.util.Vector;

public class X509Extensions {

  private final Vector<V3Extension> extensions = new Vector<>();

  public void addExtension(V3Extension extension) {
    extensions.add(extension);
  }

  /** The extensions, each a V3Extension, in the order added. */
  public Enumeration<V3Extension> listExtensions() {
    return extensions.elements();
  }
}
