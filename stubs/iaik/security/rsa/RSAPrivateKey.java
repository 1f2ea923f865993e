// Stand-in for the IAIK class of the same name: an RSA private key in CRT form. Every private-key
// operation of the stand-ins goes through crypt(), so that a subclass can do it elsewhere (on a card).
package iaik.security.rsa;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Holds the eight CRT values exactly as given, with PKCS#8 input parsed by the JDK KeyFactory and
 * the encoding rebuilt with BouncyCastle.
 */
public class RSAPrivateKey implements RSAPrivateCrtKey {

  private BigInteger modulus, publicExponent, privateExponent, primeP, primeQ,
      primeExponentP, primeExponentQ, crtCoefficient;

  protected RSAPrivateKey() {
  }

  public RSAPrivateKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
      BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ,
      BigInteger crtCoefficient) {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
    this.privateExponent = privateExponent;
    this.primeP = primeP;
    this.primeQ = primeQ;
    this.primeExponentP = primeExponentP;
    this.primeExponentQ = primeExponentQ;
    this.crtCoefficient = crtCoefficient;
  }

  /** From a PKCS#8 PrivateKeyInfo encoding. */
  public RSAPrivateKey(byte[] encoded) throws InvalidKeyException {
    this(crtKey(encoded));
  }

  /** A copy of any RSA CRT private key. */
  public RSAPrivateKey(RSAPrivateCrtKey key) {
    this(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(),
        key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient());
  }

  private static RSAPrivateCrtKey crtKey(byte[] encoded) throws InvalidKeyException {
    try {
      return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    } catch (Exception e) {
      throw new InvalidKeyException("Not an RSA private key: " + e.getMessage());
    }
  }

  /** The raw private operation m^d mod n, computed with the CRT values. */
  public BigInteger crypt(BigInteger m) {
    BigInteger mP = m.modPow(primeExponentP, primeP);
    BigInteger mQ = m.modPow(primeExponentQ, primeQ);
    BigInteger h = mP.subtract(mQ).multiply(crtCoefficient).mod(primeP);
    return mQ.add(h.multiply(primeQ));
  }

  public BigInteger getModulus() {
    return modulus;
  }

  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  public BigInteger getPrivateExponent() {
    return privateExponent;
  }

  public BigInteger getPrimeP() {
    return primeP;
  }

  public BigInteger getPrimeQ() {
    return primeQ;
  }

  public BigInteger getPrimeExponentP() {
    return primeExponentP;
  }

  public BigInteger getPrimeExponentQ() {
    return primeExponentQ;
  }

  public BigInteger getCrtCoefficient() {
    return crtCoefficient;
  }

  public String getAlgorithm() {
    return "RSA";
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public byte[] getEncoded() {
    try {
      return new PrivateKeyInfo(
          new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
          new org.bouncycastle.asn1.pkcs.RSAPrivateKey(modulus, publicExponent, privateExponent,
              primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient)).getEncoded();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public String toString() {
    return "RSA private key";
  }
}
