package alvitor.repository;

import iaik.asn1.ASN1;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;

/** A JCA implementation of a Signature using only a smartcard
 */
class SmartcardSignature extends java.security.Signature {

	// our message digest algorithm
	protected MessageDigest messageDigest;

	// the algorithm identifier
	private AlgorithmID algorithmId;

	// our private key
	private RSAPrivateKey privateKey;

	// our public key
	private RSAPublicKey publicKey;

	/** This is an overridden internal method from Signature
	 *  see there for a detailed description
	 */
	protected void engineInitVerify( PublicKey publicKey )
		throws InvalidKeyException {
		// re-encode the key as an IAIK public key
		this.publicKey = new RSAPublicKey(publicKey.getEncoded());
	}

	/** This is an overridden internal method from Signature
	 *  see there for a detailed description
	 */
	protected void engineInitSign( PrivateKey privateKey )
		throws InvalidKeyException {

		// the key must be an IAIK RSA private key
		this.privateKey = (RSAPrivateKey) privateKey;
	}

	/**
	 * This is an internal method for the Signature class:
	 * Not supported in this version.
	 * Throws the corresponding exception,
	 *
	 * @param parameter
	 *            The parameter attribute to get.
	 * @return always returns nothing
	 * @exception InvalidParameterException
	 *                in this version always thrown, because this method is not supported.
	 * @see java.security.Signature
	 */
	protected Object engineGetParameter( String parameter )
		throws InvalidParameterException {
			throw new InvalidParameterException("Method not supported!");
	}

	/**
	 * This is an internal method for the Signature class:
	 * Not supported in this version.
	 *
	 * @param parameter
	 *            The parameter to set.
	 * @param value
	 *            The value to set to.
	 * @exception InvalidParameterException
	 *                in this version always thrown, because this method is not supported.
	 * @see java.security.Signature
	 */
	protected void engineSetParameter( String parameter, Object value )
		throws InvalidParameterException {
			throw new InvalidParameterException("Method not supported!");
	}

	/**
	 * This is an internal method for the Signature class: Finish the signing
	 * operation and return the signature as a byte[] array.
	 * @see java.security.Signature
	 */
	protected byte[] engineSign(  )
		throws SignatureException {
		if (messageDigest == null)
			throw new SignatureException("Internal Error!");

		byte[] digest = messageDigest.digest();
		ConstructedType signatureValue = new SEQUENCE();
		signatureValue.addComponent(algorithmId.toASN1Object());
		signatureValue.addComponent(new OCTET_STRING(digest));

		try {
			Cipher cipher = Cipher.getInstance("RSA/1/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);

			return cipher.doFinal((new ASN1(signatureValue)).toByteArray());
		} catch (Exception ex) {
			throw new SignatureException("Encryption error: "+ex.toString());
		}
	}

	/** This is an internal method for the Signature class: Verify the given
	 *  signature
	 */
	protected boolean engineVerify( byte[] signature )
		throws SignatureException {
		byte[] digest = messageDigest.digest();

		byte[] decr;
		try {
			Cipher cipher = Cipher.getInstance("RSA/1/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);

			decr = cipher.doFinal(signature);
		} catch (Exception ex) {
			throw new SignatureException(ex.toString());
		}

		// The block must be the DER encoding of our algorithm identifier and the digest, as
		// engineSign makes it
		ConstructedType signatureValue = new SEQUENCE();
		signatureValue.addComponent(algorithmId.toASN1Object());
		signatureValue.addComponent(new OCTET_STRING(digest));
		return MessageDigest.isEqual(decr, new ASN1(signatureValue).toByteArray());
	}

    /** This is an internal method for the Signature class: Update the
     *  algorithm with the byte.
     */
    protected void engineUpdate( byte input ) {

        messageDigest.update( input );
    }

    /** This is an internal method for the Signature class: Update the
     *  algorithm with the array.
     */
    protected void engineUpdate( byte[] input, int offset, int length ) {

        messageDigest.update( input, offset, length);
    }

	/**
	 * Creates a signature object. Determines the message digest to use.
	 *
	 */
	protected SmartcardSignature(SmartcardRepository repository, AlgorithmID algorithmId)
		throws NoSuchAlgorithmException {
		super(algorithmId.getName()+"/RSA");
		this.algorithmId = algorithmId;
		messageDigest = MessageDigest.getInstance(algorithmId.getName());
	}

	/**
	 *  Hidden constructor, not callable.
	 */
	private SmartcardSignature(SmartcardRepository repository) {
		super("RSA Signature");
	}


}
