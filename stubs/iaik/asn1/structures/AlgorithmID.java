// Stand-in for the IAIK class of the same name: an algorithm identifier with the names the JCA knows it by.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import org.bouncycastle.asn1.DERNull;

public class AlgorithmID {

  public static final AlgorithmID sha = new AlgorithmID("1.3.14.3.2.26", "SHA", "SHA");
  public static final AlgorithmID sha1 = sha;
  public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5", "MD5");
  public static final AlgorithmID rsaEncryption =
      new AlgorithmID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA/ECB/PKCS1Padding");
  public static final AlgorithmID des_EDE3_CBC =
      new AlgorithmID("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding");
  public static final AlgorithmID sha1WithRSAEncryption =
      new AlgorithmID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA");
  public static final AlgorithmID md5WithRSAEncryption =
      new AlgorithmID("1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5withRSA");
  public static final AlgorithmID sha256WithRSAEncryption =
      new AlgorithmID("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA");

  private static final AlgorithmID[] known =
      { sha, md5, rsaEncryption, des_EDE3_CBC, sha1WithRSAEncryption, md5WithRSAEncryption, sha256WithRSAEncryption };

  private final ObjectID algorithm;
  private final String name;
  private final String implementationName;

  public AlgorithmID(String oid, String name, String implementationName) {
    this.algorithm = new ObjectID(oid);
    this.name = name;
    this.implementationName = implementationName;
  }

  /** Decodes SEQUENCE { OBJECT IDENTIFIER, parameters }; known identifiers get their names. */
  public AlgorithmID(ASN1Object object) throws CodingException {
    if (!(object instanceof ConstructedType)
        || !(((ConstructedType) object).getComponentAt(0) instanceof ObjectID))
      throw new CodingException("Not an AlgorithmIdentifier");
    // The parameters of the decoded sequence are dropped here, so toASN1Object encodes a decoded
    // identifier with NULL parameters. The IAIK class keeps the parameters it decodes.
    algorithm = (ObjectID) ((ConstructedType) object).getComponentAt(0);
    AlgorithmID match = null;
    // Only the seven identifiers in known are recognised here, far fewer than the IAIK class
    // knows. Any other OID gets its dotted form as both name and implementation name, so
    // getSignatureInstance asks the JCA for that dotted string.
    for (AlgorithmID id : known)
      if (id.algorithm.equals(algorithm))
        match = id;
    name = match == null ? algorithm.getID() : match.name;
    implementationName = match == null ? algorithm.getID() : match.implementationName;
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  public String getName() {
    return name;
  }

  public String getImplementationName() {
    return implementationName;
  }

  /** SEQUENCE { algorithm, NULL }. */
  public ASN1Object toASN1Object() {
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(algorithm);
    sequence.addComponent(ASN1Object.wrap(DERNull.INSTANCE));
    return sequence;
  }

  public Signature getSignatureInstance() throws NoSuchAlgorithmException {
    return Signature.getInstance(implementationName);
  }

  public boolean equals(Object o) {
    return o instanceof AlgorithmID && ((AlgorithmID) o).algorithm.equals(algorithm);
  }

  public int hashCode() {
    return algorithm.hashCode();
  }

  public String toString() {
    return name;
  }
}
