package alvitor.repository;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

/** This class implements specific algorithm identifier
 *  in order to use the proper JCA Signature object
 */
class SmartcardAlgorithmID
	extends AlgorithmID {

	private final SmartcardRepository repository;

	public SmartcardAlgorithmID(SmartcardRepository repository, String oid, String name, String implementationName) {
		super(oid, name, implementationName);
		this.repository = repository;
	}

	/*
	* Return a Signature object implementing this algorithm
	* @returns the signature object
	*/
	public Signature getSignatureInstance() throws NoSuchAlgorithmException {
		String alg = getImplementationName();
		if (alg.equals("SHA/RSA") || alg.equals("SHA1/RSA")) {
			return new SmartcardSignature(repository, AlgorithmID.sha);
		} else if (alg.equals("MD5/RSA")) {
			return new SmartcardSignature(repository, AlgorithmID.md5);
		} else
			return null;
	}

}
