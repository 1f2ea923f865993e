// Stand-in for the IAIK class of the same name: an ASN.1 type made of components.
package iaik.asn1;

import java.util.ArrayList;
import java.util.List;

public abstract class ConstructedType extends ASN1Object {

  protected final List<ASN1Object> components = new ArrayList<>();

  public void addComponent(ASN1Object component) {
    components.add(component);
  }

  public ASN1Object getComponentAt(int index) {
    return components.get(index);
  }

  public int countComponents() {
    return components.size();
  }

  public Object getValue() {
    return components.toArray(new ASN1Object[0]);
  }
}
