package alvitor.repository;

import alvitor.smartcard.SmartCard;
import alvitor.smartcard.SmartCardMechanism;
import alvitor.smartcard.SmartCardObject;
import alvitor.smartcard.pkcs11.PKCS11Exception;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SecureRandom;

public class SmartcardRSAPrivateKey extends RSAPrivateKey {

  /**
   * The card handles are not serialized. After deserialization keyObject is null, so
   * keyIsWorkingCheck asks keyCallback again using the serialized label and alias.
   */
  private transient SmartCard smartCard = null;
  private transient SmartCardObject keyObject = null;

  private SmartcardKeyCallback keyCallback = null;
  private String label = "";
  private byte alias[] = null;

  private SmartcardRSAPrivateKey() {}

  /**
   * No key object is set here. It is fetched through the callback on the first keyIsWorkingCheck.
   */
  public SmartcardRSAPrivateKey(SmartCard sc, String label, byte alias[],
      SmartcardKeyCallback keyCallback) {
    this.smartCard = sc;
    this.label = label;
    this.alias = alias;
    this.keyCallback = keyCallback;
  }

  /**
   * Throws RepositoryException if keyObject is not an RSA private key.
   */
  public SmartcardRSAPrivateKey(SmartCard sc, SmartCardObject keyObject)
      throws RepositoryException {
    this.smartCard = sc;
    setObject(keyObject);
  }

  private void setObject(SmartCardObject keyObject) throws RepositoryException {
    try {
      if (!keyObject.isRSAPrivateKey())
        throw new RepositoryException("Object is not an RSA private key");
      // getCertificate looks the certificate up by this alias
      alias = keyObject.getAlias();
    } catch (PKCS11Exception e) {
      throw new RepositoryException(e.getMessage());
    }
    this.keyObject = keyObject;
  }

  public byte[] getAlias() throws RepositoryException {
    if (!keyIsWorkingCheck())
      throw new RepositoryException("Invalid Key");
    try {
      return keyObject.getAlias();
    } catch (PKCS11Exception e) {
      throw new RepositoryException(e.getMessage());
    }
  }

  /**
   * Performs RSA decryption or RSA signature (i.e. encryption with the private
   * key) with this private key. A block of form {0x00, 0x01, ...} is signed,
   * anything else is decrypted.
   * 
   * @param m
   *          The message to decrypt/sign.
   * @return The decrypted (PKCS#1 block type 02 padded) or signed message.
   * @exception RuntimeException
   *              If something went wrong during decryption/encryption.
   */
  public BigInteger crypt(final BigInteger m) {
    if (!keyIsWorkingCheck())
      throw new RuntimeException("Smartacrd Private key not Accessible!\n\t");
    try {
      byte[] c = m.toByteArray(), crypttext;

      int clen = c.length;
      final int txtlen = getModulusByteLength();

      // BigInteger.toByteArray drops leading zero bytes, so a full-length block that starts with
      // 0x00 arrives one byte short, or more. Restoring the zeros lets the 0x00 0x01 test below
      // see the header. For example, with a 128-byte modulus, 127 bytes become 128.
      if (clen < txtlen) {
        crypttext = new byte[txtlen];
        System.arraycopy(c, 0, crypttext, txtlen - clen, clen);
        clen = txtlen;
      } else {
        crypttext = c;
      }

      if (crypttext[0] == 0 && crypttext[1] == 1) {
        // this is a signature:
        return signPrivate(crypttext, txtlen);
      }

      return decryptBlock(crypttext, clen, txtlen);
    } catch (Exception e) {
      // The cause is dropped, and the message carries only toString, which is empty if the key
      // cannot be read.
      throw new RuntimeException(
          "Decrypting with RSA private key:\n\t" + this.toString());
    }
  }

  private BigInteger signPrivate(byte[] original, int txtlen)
      throws RepositoryException {
    if (!keyIsWorkingCheck())
      throw new RepositoryException("Invalid Key");
    byte signature[] = new byte[txtlen];
    // CKM_RSA_PKCS makes the card add its own type 01 padding, so only the bytes after the zero
    // separator are passed on.
    byte data[] = unpadPkcs1(original);

    try {
      smartCard.sign(keyObject, SmartCardMechanism.RSA_PKCS, data, signature);
    } catch (Exception e) {
      throw new RepositoryException(e.getMessage());
    }
    // The signum of 1 keeps a signature whose first byte has the top bit set from becoming
    // negative.
    return new BigInteger(1, signature);
  }

  private BigInteger decryptBlock(byte[] c, int clen, int txtlen)
      throws RepositoryException {
    /**
     * Make sure that we are logged in...
     */
    keyIsWorkingCheck();

    byte[] buffer = new byte[txtlen];
    // A leading zero beyond the modulus length is the sign byte toByteArray adds when the top
    // bit is set. It is stripped so the card gets the plain ciphertext bytes.
    if (c[0] == 0 && clen > txtlen) {
      byte[] unsigned = new byte[txtlen];
      System.arraycopy(c, 1, unsigned, 0, (--clen));
      c = unsigned;
    }

    try {
      int decryptedLen = smartCard.decrypt(keyObject, SmartCardMechanism.RSA_PKCS, c, buffer);
      // The card returns the unpadded plaintext, but crypt promises a type 02 block. Random
      // padding is rebuilt around the decrypted bytes. For example, with a 128-byte modulus and 16
      // data bytes, the data starts at 112, random bytes fill 2..110 and the separator is at 111.
      buffer = padPkcs1(buffer, decryptedLen, 2, txtlen);
      // The block starts with 0x00, so the signed constructor still yields a positive value.
      return new BigInteger(buffer);
    } catch (Exception e) {
      throw new RepositoryException(e.getMessage());
    }
  }

  public String getFormat() {
    // The key material stays on the card, so there is no encoded form.
    return null;
  }

  public byte[] getEncoded() {
    return null;
  }

  public String toString() {
    try {
      // Errors give an empty string so that toString never throws inside an error message.
      return new String(getAlias()) + " " + getLength();
    } catch (Exception e) {
      return "";
    }
  }

  protected void decode(byte[] encoded) throws InvalidKeyException {
    throw new RuntimeException("Method not supported.");
  }

  protected byte[] encode() {
    throw new RuntimeException("Method not supported.");
  }

  public String getAlgorithm() {
    return "RSA";
  }

  public BigInteger getCrtCoefficient() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException("Smartacrd Private key not Accessible!\n\t");
    try {
      return keyObject.getCoefficient();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public BigInteger getPrimeExponentQ() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException("Smartacrd Private key not Accessible!\n\t");
    try {
      return keyObject.getExponentQ();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public BigInteger getPrimeExponentP() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException("Smartacrd Private key not Accessible!\n\t");
    try {
      return keyObject.getExponentP();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public BigInteger getModulus() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException("Smartacrd Private key not Accessible!\n\t");
    try {
      return keyObject.getModulusBigInteger();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public BigInteger getPrimeP() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException("Smartacrd Private key not Accessible!\n\t");
    try {
      return keyObject.getPrimeP();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public BigInteger getPrimeQ() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException("Smartacrd Private key not Accessible!\n\t");
    try {
      return keyObject.getPrimeQ();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public BigInteger getPrivateExponent() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException("Smartacrd Private key not Accessible!\n\t");
    try {
      return keyObject.getPrivateExponent();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public BigInteger getPublicExponent() {
    if (!keyIsWorkingCheck())
      throw new RuntimeException("Smartacrd Private key not Accessible!\n\t");
    try {
      return keyObject.getPublicExponentBigInteger();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public PublicKey getPublicKey() {
    // If we cannot get access to the key, then return null:
    if (!keyIsWorkingCheck()) {
      return null;
    }

    BigInteger mod = getModulus();
    BigInteger pub = getPublicExponent();
    // Falls back first to a public key object on the card with the same alias, then to the
    // certificate.
    if (mod == null || pub == null) {
      // First check Smartcard Object:
      try {
        // This overwrites the alias field, which reacquireObject and getCertificate later use.
        alias = keyObject.getAlias();
        SmartCardObject[] pKeys = smartCard.getPublicKeys(alias);
        // Only the first match is used. An empty array throws and falls through to the
        // certificate.
        SmartCardObject pKey = pKeys[0];
        if (pKey != null) {
          BigInteger m = pKey.getModulusBigInteger();
          BigInteger p = pKey.getPublicExponentBigInteger();
          return new RSAPublicKey(m, p);
        }
      } catch (Exception ex) {
        // Fall through, then check certificate:
      }
      X509Certificate x509 = getCertificate();
      if (x509 != null) {
        try {
          return new RSAPublicKey(x509.getPublicKey().getEncoded());
        } catch (InvalidKeyException e) {
          return null;
        }
      } else {
        return null;
      }
    }
    return new RSAPublicKey(mod, pub);
  }

  public int getLength() {
    if (!keyIsWorkingCheck())
      return 0;
    BigInteger mod = getModulus();
    if (mod == null)
      return 0;
    return mod.bitLength();
  }

  /**
   * Computes the size of the modulus in bytes.
   * 
   * @return The size of the modulus in bytes.
   */
  private int getModulusByteLength() {
    // Rounds the bit length up to whole bytes, so 1024 gives 128 and 1025 gives 129. It gives 0
    // when the key cannot be reached.
    return (getLength() + 7) >> 3;
  }

  /**
   * Pads a block of data according to PKCS#1 block type 01 or 02. The padding
   * is done starting at the left (most significant bit) and filled up with the
   * given padding bytes. The result has the following format: <code>
   *   0 || type || bytes ... || 0 || data bytes ...
   * </code>
   * 
   * @param data
   *          The data bytes to pad.
   * @param dataLen
   *          The number of data bytes to use.
   * @param blockType
   *          Specifies the PKCS#1 block type to use: 01 or 02.
   * @param resultLength
   *          The length of the created result; the resulting block will be
   *          padded accordingly. Typically, this is the byte size of the
   *          modulus.
   * @return The block with the padding added according to PKCS#1
   * @exception RuntimeException
   *              If an unknown PKCS#1 block type is specified.
   */
  private byte[] padPkcs1(byte data[], int dataLen, int blockType,
      int resultLength) {
    byte[] result = new byte[resultLength];

    // add header:
    result[0] = 0x00;
    result[1] = (byte) blockType;

    // find start of data bytes:
    int offset = resultLength - dataLen;

    // fill padding:
    SecureRandom rand = new SecureRandom();
    byte[] randomByte = new byte[1];
    switch (blockType) {
    case 1:
      // Set all of the bytes to 0xff:
      for (int i = 2; i < offset; i++) {
        result[i] = (byte) 0xff;
      }
      break;

    case 2:
      for (int i = 2; i < offset; i++) {
        // fill with some random bytes != 0:
        rand.nextBytes(randomByte);
        // Type 02 padding bytes must be nonzero, or a zero would be read back as the separator.
        while (randomByte[0] == 0) {
          rand.nextBytes(randomByte);
        }
        result[i] = randomByte[0];
      }
      break;

    default:
      throw new RuntimeException(
          "Unknown block type for PKCS#1 padding: " + blockType);
    }

    // add separator:
    result[offset - 1] = 0x00;

    // copy data:
    System.arraycopy(data, 0, result, offset, dataLen);

    return result;
  }

  /**
   * Removes pkcs1 padding and returns the original data
   */
  private byte[] unpadPkcs1(byte data[]) {
    if (data[0] != 0x00) {
      throw new RuntimeException("PKCS#1 padding not starting with 0");
    }

    int dataOffset = 2;
    // Index 2 is the first padding byte after 0x00 and the block type. The scan stops at the zero
    // separator, and everything after it is returned.
    while (data[dataOffset] != 0 && dataOffset < data.length) {
      dataOffset++;
    }
    dataOffset++;

    byte sigData[] = new byte[data.length - dataOffset];
    System.arraycopy(data, dataOffset, sigData, 0, sigData.length);

    return sigData;
  }

  /**
   * Check if the key is still valid and reacquire it through the callback if
   * possible. Should be called by public methods before accessing the key.
   */
  public boolean keyIsWorkingCheck() {
    // Is the current key object still accessible?
    if (hasValidObject()) {
      return true;
    }
    /**
     * The Key is not valid, so lets try reacquiring it and see what happens.
     */
    if (reacquireObject()) {
      return true;
    }
    // Something went wrong, the key is not valid anymore and cannot be
    // reacquired.
    return false;
  }

  /**
   * Checks whether the current key object exists and can still be accessed on
   * the smartcard.
   * 
   * @return true if the key object is accessible, false otherwise.
   */
  private boolean hasValidObject() {
    if (keyObject == null) {
      return false;
    }
    try {
      // Reading the alias is only a liveness probe. Any exception means the object can no longer
      // be used.
      keyObject.getAlias();
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Asks the callback for the key object again and sets it as the current key
   * object.
   * 
   * @return true if the key was reacquired, false otherwise.
   */
  private boolean reacquireObject() {
    if (keyCallback == null) {
      return false;
    }
    // The callback may hand back a different object. It is type-checked by setObject, and on
    // failure keyObject is cleared so the next check asks the callback again.
    keyObject = keyCallback.invalidKeyCallback(label, alias);
    if (keyObject == null) {
      return false;
    } else {
      try {
        setObject(keyObject);
        return true;
      } catch (Exception ex) {
        keyObject = null;
        return false;
      }
    }
  }

  public X509Certificate getCertificate() {
    if (!keyIsWorkingCheck()) {
      return null;
    }
    SmartCardObject cert;
    try {
      cert = smartCard.getCertificate(alias);
      if (cert != null) {
        return new X509Certificate(cert.getValue());
      } else {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
  }
}
