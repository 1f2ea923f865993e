package alvitor;

import alvitor.util.Util;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509Extensions;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;

/** Keys and certificates for the tests, made through alvitor.util.Util. */
public final class TestCertificates {

  private static int serial = 1;

  public static final KeyPair CA_KEYS = Util.newKeyPair(new byte[] {1, 0, 1}, 1024);
  public static final X509Certificate CA =
      issue("Test CA", CA_KEYS.getPublic(), null, CA_KEYS.getPrivate(), KeyUsage.keyCertSign | KeyUsage.cRLSign, true);

  private TestCertificates() {
  }

  public static Name name(String cn) {
    Name name = new Name();
    name.addRDN(ObjectID.country, "IT");
    name.addRDN(ObjectID.commonName, cn);
    name.addRDN(ObjectID.emailAddress, cn.replace(' ', '.').toLowerCase() + "@example.org");
    return name;
  }

  public static KeyPair keys() {
    return Util.newKeyPair(new byte[] {1, 0, 1}, 1024);
  }

  /** A certificate for cn with these KeyUsage bits, issued by issuer (null: self-signed). */
  public static X509Certificate issue(String cn, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
      int usage, boolean ca) {
    try {
      X509Extensions extensions = new X509Extensions();
      extensions.addExtension(new V3Extension("2.5.29.15", true, new KeyUsage(usage).getEncoded()));
      if (ca)
        extensions.addExtension(new V3Extension("2.5.29.19", true, new BasicConstraints(true).getEncoded()));
      return Util.createCertificate(name(cn), key, issuer == null ? name(cn) : (Name) issuer.getSubjectDN(),
          issuerKey, BigInteger.valueOf(serial++), AlgorithmID.sha1WithRSAEncryption, 12, extensions);
    } catch (java.io.IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** A key pair's certificate issued by the test CA. */
  public static X509Certificate issue(String cn, KeyPair keys, int usage) {
    return issue(cn, keys.getPublic(), CA, CA_KEYS.getPrivate(), usage, false);
  }
}
