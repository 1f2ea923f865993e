// Stand-in for the IAIK class of the same name: PKCS#12 bag attributes. The library only imports it;
// the friendly name and local key ID are kept by the bags themselves.
package iaik.pkcs.pkcs12;

public class Attributes {
}
