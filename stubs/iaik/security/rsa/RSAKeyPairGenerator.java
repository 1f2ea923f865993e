// Stand-in for the IAIK class of the same name: RSA key pairs, made by the JDK and handed back as
// the key classes of this package.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Key generation runs in the JDK's SunRsaSign provider, and both keys are rewrapped as this
 * package's classes; without that provider the constructor throws IllegalStateException.
 */
public class RSAKeyPairGenerator extends KeyPairGenerator {

  private final KeyPairGenerator generator;

  public RSAKeyPairGenerator() {
    super("RSA");
    try {
      generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public void initialize(int keysize, SecureRandom random) {
    initialize(keysize, RSAKeyGenParameterSpec.F4, random);
  }

  public void initialize(int keysize, BigInteger publicExponent, SecureRandom random) {
    try {
      generator.initialize(new RSAKeyGenParameterSpec(keysize, publicExponent), random);
    } catch (Exception e) {
      throw new InvalidParameterException(e.getMessage());
    }
  }

  public KeyPair generateKeyPair() {
    KeyPair pair = generator.generateKeyPair();
    java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) pair.getPublic();
    return new KeyPair(new RSAPublicKey(pub.getModulus(), pub.getPublicExponent()),
        new RSAPrivateKey((RSAPrivateCrtKey) pair.getPrivate()));
  }
}
