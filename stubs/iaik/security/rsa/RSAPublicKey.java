// Stand-in for the IAIK class of the same name: an RSA public key, equal by value to any RSA public key.
package iaik.security.rsa;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Keeps only the modulus and exponent; equals accepts any java.security RSAPublicKey with the same
 * pair, and the X.509 encoding is rebuilt with BouncyCastle.
 */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

  private final BigInteger modulus;
  private final BigInteger publicExponent;

  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
  }

  /** From an X.509 SubjectPublicKeyInfo encoding. */
  public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey)
          KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
      modulus = key.getModulus();
      publicExponent = key.getPublicExponent();
    } catch (Exception e) {
      throw new InvalidKeyException("Not an RSA public key: " + e.getMessage());
    }
  }

  public BigInteger getModulus() {
    return modulus;
  }

  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  public String getAlgorithm() {
    return "RSA";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    try {
      return new SubjectPublicKeyInfo(
          new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
          new org.bouncycastle.asn1.pkcs.RSAPublicKey(modulus, publicExponent)).getEncoded();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public boolean equals(Object o) {
    if (!(o instanceof java.security.interfaces.RSAPublicKey))
      return false;
    java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey) o;
    return modulus.equals(key.getModulus()) && publicExponent.equals(key.getPublicExponent());
  }

  public int hashCode() {
    return modulus.hashCode() ^ publicExponent.hashCode();
  }

  public String toString() {
    return "RSA public key, " + modulus.bitLength() + " bits";
  }
}
