// Stand-in for the IAIK JCA provider: a provider named "IAIK" serving the algorithm names the library
// asks for. RSA private-key operations on an iaik.security.rsa.RSAPrivateKey go through its crypt().
package iaik.security.provider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;

/**
 * A JCA provider named "IAIK" that offers only the algorithm names put in its constructor, far
 * fewer than the IAIK provider itself, each served by a nested class here or by a class named as a
 * string. Its RSA cipher and signatures do PKCS#1 v1.5 by hand: the data is padded by pad, read as
 * an unsigned integer, raised to the private exponent through privateOperation or to the public
 * exponent, and written back at the modulus length by toBytes, with unpad stripping the padding
 * after decryption. A lookup by the name "IAIK" needs addAsProvider to have run first.
 */
public class IAIK extends Provider {

  public IAIK() {
    super("IAIK", "1.0", "Stand-in provider for the IAIK names");
    put("KeyPairGenerator.RSA", "iaik.security.rsa.RSAKeyPairGenerator");
    put("SecretKeyFactory.PKCS#12", PKCS12KeyFactory.class.getName());
    put("Mac.HMAC/SHA", HmacSHA.class.getName());
    put("Signature.SHA/RSA", SHA1withRSA.class.getName());
    put("Signature.SHA1withRSA", SHA1withRSA.class.getName());
    put("Signature.MD5withRSA", MD5withRSA.class.getName());
    put("Signature.SHA256withRSA", SHA256withRSA.class.getName());
    put("Cipher.RSA/1/PKCS1Padding", RSACipher.class.getName());
    put("Cipher.RSA/ECB/PKCS1Padding", RSACipher.class.getName());
    put("KeyStore.IAIKKeyStore", IAIKKeyStore.class.getName());
  }

  /** Registers the provider once; later calls do nothing. */
  public static synchronized void addAsProvider() {
    if (Security.getProvider("IAIK") == null)
      Security.addProvider(new IAIK());
  }

  /** m^d mod n: through crypt() for the iaik key class, else with the private exponent. */
  static BigInteger privateOperation(java.security.interfaces.RSAPrivateKey key, BigInteger m) {
    if (key instanceof iaik.security.rsa.RSAPrivateKey)
      return ((iaik.security.rsa.RSAPrivateKey) key).crypt(m);
    return m.modPow(key.getPrivateExponent(), key.getModulus());
  }

  /** I2OSP: the value as exactly length bytes. */
  static byte[] toBytes(BigInteger value, int length) {
    byte[] bytes = value.toByteArray();
    if (bytes.length == length)
      return bytes;
    byte[] result = new byte[length];
    int skip = Math.max(0, bytes.length - length);
    System.arraycopy(bytes, skip, result, length - (bytes.length - skip), bytes.length - skip);
    return result;
  }

  /** 00 type padding 00 data, padded to length bytes. */
  static byte[] pad(byte[] data, int type, int length) {
    if (data.length > length - 11)
      throw new IllegalArgumentException("Data too long for the RSA key");
    byte[] block = new byte[length];
    block[1] = (byte) type;
    int separator = length - data.length - 1;
    if (type == 1)
      Arrays.fill(block, 2, separator, (byte) 0xff);
    else {
      SecureRandom random = new SecureRandom();
      for (int i = 2; i < separator; i++)
        while (block[i] == 0)
          block[i] = (byte) random.nextInt(256);
    }
    System.arraycopy(data, 0, block, separator + 1, data.length);
    return block;
  }

  /** The data of a padded block of type 1 or 2. */
  static byte[] unpad(byte[] block) throws BadPaddingException {
    if (block[0] != 0 || (block[1] != 1 && block[1] != 2))
      throw new BadPaddingException("Not a PKCS#1 block");
    int i = 2;
    while (i < block.length && block[i] != 0)
      i++;
    if (i < 10 || i == block.length)
      throw new BadPaddingException("Not a PKCS#1 block");
    return Arrays.copyOfRange(block, i + 1, block.length);
  }

  static int length(RSAKey key) {
    return (key.getModulus().bitLength() + 7) / 8;
  }

  /** PKCS#1 v1.5 RSA on blocks: type 1 with a private key, type 2 with a public key. */
  public static class RSACipher extends CipherSpi {
    private Key key;
    private int opmode;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    }

    protected int engineGetBlockSize() {
      return 0;
    }

    protected int engineGetOutputSize(int inputLen) {
      return length((RSAKey) key);
    }

    protected byte[] engineGetIV() {
      return null;
    }

    protected AlgorithmParameters engineGetParameters() {
      return null;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      if (!(key instanceof RSAKey))
        throw new InvalidKeyException("Not an RSA key");
      this.opmode = opmode;
      this.key = key;
      buffer.reset();
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException {
      engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException {
      engineInit(opmode, key, random);
    }

    protected byte[] engineUpdate(byte[] input, int offset, int len) {
      buffer.write(input, offset, len);
      return new byte[0];
    }

    protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) {
      buffer.write(input, offset, len);
      return 0;
    }

    protected byte[] engineDoFinal(byte[] input, int offset, int len) throws BadPaddingException {
      if (input != null)
        buffer.write(input, offset, len);
      byte[] data = buffer.toByteArray();
      buffer.reset();
      int length = length((RSAKey) key);
      boolean encrypt = opmode == javax.crypto.Cipher.ENCRYPT_MODE || opmode == javax.crypto.Cipher.WRAP_MODE;
      BigInteger m = new BigInteger(1, encrypt ? pad(data, key instanceof PrivateKey ? 1 : 2, length) : data);
      BigInteger c;
      if (key instanceof PrivateKey)
        c = privateOperation((java.security.interfaces.RSAPrivateKey) key, m);
      else
        c = m.modPow(((java.security.interfaces.RSAPublicKey) key).getPublicExponent(), ((RSAKey) key).getModulus());
      return encrypt ? toBytes(c, length) : unpad(toBytes(c, length));
    }

    protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
        throws BadPaddingException {
      byte[] result = engineDoFinal(input, offset, len);
      System.arraycopy(result, 0, output, outputOffset, result.length);
      return result.length;
    }
  }

  /** PKCS#1 v1.5 signatures over a DigestInfo. */
  public abstract static class RSASignature extends SignatureSpi {
    private final MessageDigest digest;
    private final AlgorithmIdentifier digestAlgorithm;
    private java.security.interfaces.RSAPrivateKey privateKey;
    private java.security.interfaces.RSAPublicKey publicKey;

    protected RSASignature(String digest, AlgorithmIdentifier digestAlgorithm) {
      try {
        this.digest = MessageDigest.getInstance(digest);
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
      this.digestAlgorithm = digestAlgorithm;
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
      if (!(key instanceof java.security.interfaces.RSAPublicKey))
        throw new InvalidKeyException("Not an RSA public key");
      publicKey = (java.security.interfaces.RSAPublicKey) key;
      digest.reset();
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
      if (!(key instanceof java.security.interfaces.RSAPrivateKey))
        throw new InvalidKeyException("Not an RSA private key");
      privateKey = (java.security.interfaces.RSAPrivateKey) key;
      digest.reset();
    }

    protected void engineUpdate(byte b) {
      digest.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) {
      digest.update(b, off, len);
    }

    private byte[] block(int length) throws SignatureException {
      try {
        return pad(new DigestInfo(digestAlgorithm, digest.digest()).getEncoded(), 1, length);
      } catch (Exception e) {
        throw new SignatureException(e.getMessage());
      }
    }

    protected byte[] engineSign() throws SignatureException {
      int length = length(privateKey);
      try {
        return toBytes(privateOperation(privateKey, new BigInteger(1, block(length))), length);
      } catch (RuntimeException e) {
        throw new SignatureException(e.getMessage());
      }
    }

    protected boolean engineVerify(byte[] signature) throws SignatureException {
      int length = length(publicKey);
      byte[] expected = block(length);
      BigInteger s = new BigInteger(1, signature);
      if (s.compareTo(publicKey.getModulus()) >= 0)
        return false;
      return MessageDigest.isEqual(expected,
          toBytes(s.modPow(publicKey.getPublicExponent(), publicKey.getModulus()), length));
    }

    @SuppressWarnings("deprecation")
    protected void engineSetParameter(String param, Object value) {
      throw new UnsupportedOperationException();
    }

    @SuppressWarnings("deprecation")
    protected Object engineGetParameter(String param) {
      throw new UnsupportedOperationException();
    }
  }

  public static class SHA1withRSA extends RSASignature {
    public SHA1withRSA() {
      super("SHA-1", new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE));
    }
  }

  public static class MD5withRSA extends RSASignature {
    public MD5withRSA() {
      super("MD5", new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, DERNull.INSTANCE));
    }
  }

  public static class SHA256withRSA extends RSASignature {
    public SHA256withRSA() {
      super("SHA-256", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE));
    }
  }

  /** HMAC-SHA1 under the name "HMAC/SHA". */
  public static class HmacSHA extends MacSpi {
    private final Mac mac;

    public HmacSHA() throws NoSuchAlgorithmException {
      mac = Mac.getInstance("HmacSHA1");
    }

    protected int engineGetMacLength() {
      return mac.getMacLength();
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
      try {
        mac.init(key, params);
      } catch (java.security.InvalidAlgorithmParameterException e) {
        throw new InvalidKeyException(e.getMessage());
      }
    }

    protected void engineUpdate(byte input) {
      mac.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
      mac.update(input, offset, len);
    }

    protected byte[] engineDoFinal() {
      return mac.doFinal();
    }

    protected void engineReset() {
      mac.reset();
    }
  }

  /** A password as a key: its PKCS#12 form, UTF-16BE with two closing zero bytes. */
  public static class PKCS12KeyFactory extends SecretKeyFactorySpi {
    protected SecretKey engineGenerateSecret(KeySpec spec) throws java.security.spec.InvalidKeySpecException {
      if (!(spec instanceof PBEKeySpec))
        throw new java.security.spec.InvalidKeySpecException("Needs a PBEKeySpec");
      byte[] text = new String(((PBEKeySpec) spec).getPassword()).getBytes(StandardCharsets.UTF_16BE);
      return new SecretKeySpec(Arrays.copyOf(text, text.length + 2), "PKCS#12");
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws java.security.spec.InvalidKeySpecException {
      throw new java.security.spec.InvalidKeySpecException("Not supported");
    }

    protected SecretKey engineTranslateKey(SecretKey key) {
      return key;
    }
  }

  /**
   * The key store type "IAIKKeyStore", kept in BouncyCastle's BKS format: it keeps aliases as given
   * and shows the certificates when loaded without a password. Certificates come back as iaik
   * X509Certificate and RSA keys as iaik RSAPrivateKey.
   */
  public static class IAIKKeyStore extends BcKeyStoreSpi.Std {

    private static Certificate[] convert(Certificate[] chain) {
      try {
        return chain == null ? null : iaik.utils.Util.convertCertificateChain(chain);
      } catch (CertificateException e) {
        throw new IllegalStateException(e);
      }
    }

    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
      Key key = super.engineGetKey(alias, password);
      if (key instanceof RSAPrivateCrtKey && !(key instanceof iaik.security.rsa.RSAPrivateKey))
        return new iaik.security.rsa.RSAPrivateKey((RSAPrivateCrtKey) key);
      return key;
    }

    public Certificate[] engineGetCertificateChain(String alias) {
      return convert(super.engineGetCertificateChain(alias));
    }

    public Certificate engineGetCertificate(String alias) {
      Certificate certificate = super.engineGetCertificate(alias);
      return certificate == null ? null : convert(new Certificate[] {certificate})[0];
    }
  }
}
