package alvitor.crypto.server;

import alvitor.CTException;
import alvitor.repository.Repository;
import alvitor.repository.RepositoryException;
import alvitor.repository.SmartcardRSAPrivateKey;
import alvitor.util.Util;

import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.smime.SMimeSigned;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Vector;

/**
 * Implements signature functions.
 * 
 */

public class Signer extends CryptoServer {

	// Key Usage for signing certificates
	// ( digitalSignature bit on )
	boolean[] keyUsage = { 
			true,  // digitalSignature       (0)  
			false, // nonRepudiation         (1) 
	   		false, // keyEncipherment        (2)  
	   		false, // dataEncipherment       (3) 
	    	false, // keyAgreement           (4)  
	    	false, // keyCertSign            (5) 
	  		false, // cRLSign                (6) 
	  		false, // encipherOnly           (7)  
	  		false }; // decipherOnly           (8) 
	
	private final static String VERSION = "2.00.001";
	private final static String BUILD_DATE = "22 Agosto 2000";

	/**
	 * These hold the outcome of the last verifyAll. They are null until it has run, so the getters
	 * below require a prior call.
	 */
	private Vector validSigners = null;
	private Vector invalidSigners = null;
	
	/**
	 * Constructor
	 */
	public Signer() {}

	//
	// Smartcard option
	//
	/**
	 * Signs the document encapsulating it in a CMS SignedData structure.
	 *
	 * @param in        		The InputStream containing the document to sign.
	 * @param privateKey       	The signer's private key.
	 * @param certificates 		The signer's certificate chain.
	 * @return 					The signed document.
	 * @exception IOException If an I/O exception occurs.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */
	public SignedDocument signImplicit(InputStream in, PrivateKey privateKey, X509Certificate[] certificates) 
			throws IOException, CryptoServerException {
		// check parameters
		checkNonNull (in, Messages.input_null);
		// A smartcard key is probed before any signing work, so an unreachable card is reported
		// with its own message.
		checkNonNull (privateKey, Messages.missing_privateKey);

		/*
		 *  if key is a smartcard private key, check if it's working
		 */		
		if ((privateKey instanceof SmartcardRSAPrivateKey) && !((SmartcardRSAPrivateKey)privateKey).keyIsWorkingCheck())
			throw new CryptoServerException("Smartcard Private Key not accessible!");

		// Only null is rejected; the array is handed to arrangeCertChain as is.
		if (certificates == null)
			throw new CryptoServerException (Messages.missing_certificates);

		SMimeSigned signed = null;
		
		/*
		 * Instantiate SMimeSigned
		 */ 
		signed = new SMimeSigned (in, SignedDataStream.IMPLICIT);
		if (signed == null)
			throw new CryptoServerException (Messages.exception_sign_impl2);

		// The arranged chain, not the caller's array, is embedded, and its first entry identifies
		// the signer below.
		X509Certificate[] certificateChain = CryptoServer.arrangeCertChain(certificates, false);		

		/*
		 * Set certificate chain
		 */ 
		signed.setCertificates (certificateChain);

		//Get the signer certificate (target of the chain)
		X509Certificate signerCertificate = certificateChain[0];

		/*
		 * Add signer 
		 */ 

		try {
			// The signer is identified by issuer and serial number, which verifiers match against
			// the embedded certificates. Each checked exception is mapped to a fixed message, and
			// its detail is dropped.
			signed.addSigner (privateKey, new IssuerAndSerialNumber (signerCertificate));

		} catch (java.security.InvalidKeyException ike) {
			throw new CryptoServerException (Messages.invalid_Key);

		} catch (java.security.SignatureException se) {
			throw new CryptoServerException (Messages.signature_exception);

		} catch (NoSuchAlgorithmException iae) {
			throw new CryptoServerException (Messages.algorithm_exception);
		}

		/*
		 * Get the signed document
		 */
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// In implicit mode, writing reads the content from the input stream and produces the
			// signature, so read and signing failures both surface here as exception_sign_impl1.
			signed.writeTo (outStream);
			SignedDocument signedDocument = new SignedDocument (outStream.toByteArray());

			return signedDocument;

		} catch (Exception ex) {
			throw new CryptoServerException (Messages.exception_sign_impl1);
		}
	
	}
	
	/**
	 * Signs a document derived from a byte array, encapsulating it in a CMS SignedData structure.
	 *
	 * @param content        	The byte array containing the document to sign.
	 * @param privateKey       	The signer's private key.
	 * @param certificates 		The signer's certificate chain.
	 * @return 					The signed document.
	 * @exception IOException If an I/O exception occurs.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */

	public SignedDocument signImplicit(byte[] content, PrivateKey privateKey, X509Certificate[] certificates) 
			throws IOException, CryptoServerException {
		// check parameters
		checkNonNull (content, Messages.input_null);
		// A smartcard key is probed before any signing work, so an unreachable card is reported
		// with its own message.
		checkNonNull (privateKey, Messages.missing_privateKey);
		
		/*
		 *  if key is a smartcard private key, check if it's working
		 */			
		if ((privateKey instanceof SmartcardRSAPrivateKey) && !((SmartcardRSAPrivateKey)privateKey).keyIsWorkingCheck())
			throw new CryptoServerException("Smartcard Private Key not accessible!");

		if (certificates == null)
			throw new CryptoServerException (Messages.missing_certificates);

		SMimeSigned signed = null;

		/*
		 * Instantiate SMimeSigned
		 */ 
		signed = new SMimeSigned (new ByteArrayInputStream(content), SignedDataStream.IMPLICIT);
		if (signed == null)
			throw new CryptoServerException (Messages.exception_sign_impl2);

		// The arranged chain, not the caller's array, is embedded, and its first entry identifies
		// the signer below.
		X509Certificate[] certificateChain = CryptoServer.arrangeCertChain(certificates, false);		

		/*
		 * Set certificate chain
		 */ 
		signed.setCertificates (certificateChain);

		//Get the signer certificate (target of the chain)
		X509Certificate signerCertificate = certificateChain[0];

		/*
		 * Add signer
		 */			
		try {
			signed.addSigner (privateKey, new IssuerAndSerialNumber (signerCertificate));

		} catch (java.security.InvalidKeyException ike) {
			throw new CryptoServerException (Messages.invalid_Key);

		} catch (java.security.SignatureException se) {
			throw new CryptoServerException (Messages.signature_exception);

		} catch (NoSuchAlgorithmException iae) {
			throw new CryptoServerException (Messages.algorithm_exception);
		}
		
		/*
		 * Get the signed document
		 */
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			// Writing produces the signature over the buffered content; any failure becomes
			// exception_sign_impl1.
			signed.writeTo (outStream);

			SignedDocument signedDocument = new SignedDocument (outStream.toByteArray());

			return signedDocument;

		}
		catch (Exception ex) {
			throw new CryptoServerException (Messages.exception_sign_impl1);
		}
	}


	//
	// Repository options
	//

	/**
	 * Signs the document encapsulating it in a CMS SignedData structure. The signer's identification
	 * is given by its certificate's issuer and serial number. Repository will be used to retrieve the private key.
	 *
	 * @param in        		The InputStream containing the document to sign.
	 * @param signRep       	The signer's Repository.
	 * @param signerCert 		The signer's certificate.
	 * @return 					The signed document.
	 * @exception IOException If an I/O exception occurs.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */

	public SignedDocument signImplicit(InputStream in, Repository signRep, X509Certificate signerCert) 
			throws IOException, CryptoServerException {

			// check parameters
			checkNonNull (in, Messages.input_null);
			checkNonNull (signRep, Messages.missing_repository);

			if (signerCert == null)
				throw new CryptoServerException (Messages.missing_certificate);

			SMimeSigned signed = null;

			/*
			 * Instantiate SMimeSigned
			 */ 
			signed = new SMimeSigned (in, SignedDataStream.IMPLICIT);

			if (signed == null)
				throw new CryptoServerException (Messages.exception_sign_impl2);

			//Add signer
			addSignerFromCertificate(signed, signRep, signerCert);

			/*
			 * Get the signed document
			 */
			try {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				// Writing reads the content from the stream and produces the signature; any
				// failure becomes exception_sign_impl1.
				signed.writeTo (outStream);
				SignedDocument signedDocument = new SignedDocument (outStream.toByteArray());

				return signedDocument;

			} catch (Exception ex) {
				throw new CryptoServerException (Messages.exception_sign_impl1);
			}
	}


	/**
	 * Add a signer to the SMimeSigned usingo  its certificate. 
	 * Repository will be used to retrieve the private key.
	 *
	 * @param signed		The SMimeSigned to which add the signer.
	 * @param signRep       The signer's Repository.
	 * @param signerCert 	The signer's certificate.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */
	private void addSignerFromCertificate (SMimeSigned signed, Repository signRep, X509Certificate signerCert) 
			throws CryptoServerException {

			try {

				// The repository entry is located from the certificate's issuer name and serial
				// number, not from an alias supplied by the caller.
				byte[] alias = signRep.findAlias((Name) signerCert.getIssuerDN(), signerCert.getSerialNumber());

				X509Certificate[] certificateChain = signRep.getX509CertificateChain(alias);	
				PrivateKey privateKey = signRep.getSignatureKey(alias);

				// A missing signature key is reported as the certificate not being valid for
				// signing.
				if (privateKey == null) {
					throw new CryptoServerException (Messages.cert_notvalid_signature);
				}
				// Set signer certificate if the returned certificateChain is null 
				if (certificateChain == null) {
					certificateChain = new X509Certificate[1];
					certificateChain[0]=signerCert;
				}

				/*
				 * Set certificate chain
				 */ 
				signed.setCertificates (certificateChain);

				/*
				 * Add signer
				 */
				signed.addSigner (privateKey, new IssuerAndSerialNumber(signerCert));
			
			} catch (RepositoryException re) {
				// The repository message is appended, so the cause stays visible.
				throw new CryptoServerException (Messages.repository_exception + " " + re.getMessage());
			} catch (java.security.InvalidKeyException ike) {
				throw new CryptoServerException (Messages.invalid_Key);
			} catch (java.security.SignatureException se) {
				throw new CryptoServerException (Messages.signature_exception);
			} catch (java.security.NoSuchAlgorithmException iae) {
				throw new CryptoServerException (Messages.algorithm_exception);
			}
	}
	

	/**
	 * Signs the document encapsulating it in a CMS SignedData structure. The signer's identification
	 * is given by its certificate's alias. Repository will be used to retrieve the private key.
	 *
	 * @param in        		The InputStream containing the document to sign.
	 * @param signRep       	The signer's Repository.
	 * @param alias 			The signer's certificate's alias.
	 * @return 					The signed document.
	 * @exception IOException If an I/O exception occurs.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */
	public SignedDocument signImplicit(InputStream in, Repository signRep, byte[] alias) 
			throws IOException, CryptoServerException {

			// check parameters
			checkNonNull (in, Messages.input_null);
			checkNonNull (signRep, Messages.missing_repository);
			
			checkNonNull (alias, Messages.missing_alias);
			checkNonEmpty (alias, Messages.missing_alias);

			SMimeSigned signed = null;

			/*
			 * Instantiate SMimeSigned
			 */ 
			signed = new SMimeSigned (in, SignedDataStream.IMPLICIT);
			if (signed == null)
				throw new CryptoServerException (Messages.exception_sign_impl2);

			// Add signer
			addSignerFromAlias (signed, signRep, alias);

			/*
			 * Get the signed document
			 */
			try {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				signed.writeTo (outStream);
				SignedDocument signedDocument = new SignedDocument (outStream.toByteArray());

				return signedDocument;

			} catch (Exception ex) {
				throw new CryptoServerException (Messages.exception_sign_impl1);
			}
			
	}
	

	/**
	 * Add a signer to the SMimeSigned using its certificate's alias. 
	 * Repository will be used to retrieve the private key.
	 *
	 * @param signed		The SMimeSigned to which add the signer.
	 * @param signRep       The signer's Repository.
	 * @param alias			The signer's certificate's alias.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */
	private void addSignerFromAlias (SMimeSigned signed, Repository signRep, byte[] alias) 
			throws CryptoServerException {
			try {
				X509Certificate[] certificateChain = signRep.getX509CertificateChain(alias);
				// A missing chain is treated as an unknown alias.
				if (certificateChain == null) {
					throw new CryptoServerException (Messages.alias_not_found);
				}
				PrivateKey privateKey = signRep.getSignatureKey(alias);

				if (privateKey == null) {
					throw new CryptoServerException (Messages.cert_notvalid_signature);
				}
				// Set signer certificate if the returned certificateChain is null
				if (certificateChain == null) {
					certificateChain = new X509Certificate[1];
					certificateChain[0] = signRep.getX509Certificate(alias);
				}

				/*
				 * Set certificate chain
				 */ 
				signed.setCertificates (certificateChain);

				/*
				 * Add signer
				 */
				signed.addSigner (privateKey, new IssuerAndSerialNumber(certificateChain[0]));
			
			} catch (RepositoryException re) {
				throw new CryptoServerException (Messages.repository_exception + " " + re.getMessage());
			} catch (java.security.InvalidKeyException ike) {
				throw new CryptoServerException (Messages.invalid_Key);
			} catch (java.security.SignatureException se) {
				throw new CryptoServerException (Messages.signature_exception);
			} catch (java.security.NoSuchAlgorithmException iae) {
				throw new CryptoServerException (Messages.algorithm_exception);
			}
		}
	


	//
	// PKCS#12 option
	//

	/**
	 * Signs the document encapsulating it in a CMS SignedData structure. The signer's identification
	 * is given by the information in the pkcs#12 file.
	 *
	 * @param in        		The InputStream containing the document to sign.
	 * @param p12				The PKCS12 object with signer's information (cert + key)
	 * @param password 			The password to decrypt the PKCS12 object.
	 * @return 					The signed document.
	 * @exception IOException If an I/O exception occurs.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */
	public SignedDocument signImplicit(InputStream in, PKCS12 p12, char[] password) 
			throws IOException, CryptoServerException {

			// check parameters
			checkNonNull (in, Messages.input_null);

			checkNonNull (p12, Messages.missing_p12);
			checkNonNull (password, Messages.missing_p12_pwd);
			checkNonEmpty (password, Messages.empty_p12_pwd);


			SMimeSigned signed = null;

			/*
			 * Instantiate SMimeSigned
			 */ 
			signed = new SMimeSigned (in, SignedDataStream.IMPLICIT);
			if (signed == null)
				throw new CryptoServerException (Messages.exception_sign_impl2);

			//Add signer
			addSignerFromPkcs12(signed, p12, password);
			
			
			/*
			 * Get the signed document
			 */
			try {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				signed.writeTo (outStream);
				SignedDocument signedDocument = new SignedDocument (outStream.toByteArray());

				return signedDocument;

			} catch (Exception ex) {
				throw new CryptoServerException (Messages.exception_sign_impl1);
			}
	}


	/**
	 * Add a signer with the signer's information in the PKCS#12 file.
	 *
	 * @param signed		The SMimeSigned to which add the signer.
	 * @param p12				The PKCS12 object with signer's information (cert + key)
	 * @param password 			The password to decrypt the PKCS12 object.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */
	private void addSignerFromPkcs12 (SMimeSigned signed, PKCS12 p12, char[] password) 
			throws CryptoServerException {

			/*
			 * Decrypt PKCS#12 
			 */ 
			try {
				// Decryption must come first; the certificate and key bags are read from p12 only
				// after it.
				p12.decrypt(password);
			} catch ( iaik.pkcs.PKCSException pe ) {
				throw new CryptoServerException ( Messages.exception_p12_decrypt );
			}

			// Get the certificate chain form PKCS#12
			X509Certificate[] certificateChain = CertificateBag.getCertificates( p12.getCertificateBags() );
			if ( certificateChain == null ) {
				throw new CryptoServerException ( Messages.exception_p12_certChain );
			}
			// The bags may list the CA certificates first: the chain is sorted, signer first
			try {
				certificateChain = Util.sortCertificateChain(certificateChain);
			} catch (CTException e) {}

			//Get the signer certificate (target of the chain)
			X509Certificate signerCertificate = certificateChain[0];

			//Verify that key usage is coherent with signing operation
			if (!matchesKeyUsage(signerCertificate, keyUsage))
				throw new CryptoServerException(Messages.key_usage_uncorrect);
			

			/*
			 * Get private key from PKCS#12
			 */
			PrivateKey privateKey = p12.getKeyBag().getPrivateKey();
			// A PKCS#12 without a private key in its key bag cannot sign.
			if ( privateKey == null ) {
				throw new CryptoServerException (Messages.exception_p12_privateKey);
			}

			/*
			 * Set certificate chain
			 */ 
			signed.setCertificates (certsUnion(signed.getCertificates(), certificateChain));

			try {

				/*
				 * Add signer
				 */
				signed.addSigner (privateKey, new IssuerAndSerialNumber(signerCertificate));
			
			} catch (java.security.InvalidKeyException ike) {
				throw new CryptoServerException (Messages.invalid_Key);
			} catch (java.security.SignatureException se) {
				throw new CryptoServerException (Messages.signature_exception);
			} catch (java.security.NoSuchAlgorithmException iae) {
				throw new CryptoServerException (Messages.algorithm_exception);
			}
	}



	//
	// Multiple Signature options
	//

	/**
	 * This method builds a CMS SignedData structure containing multiple signers. 
	 * Each signer identification is given by its certificate's alias. 
	 * His private key is accessible using Repository.
	 *
	 * @param in        		The InputStream containing the document to sign.
	 * @param signerReps       	The signers' Repositories.
	 * @param signersAliases	The signers' certificates'aliases.
	 * @return 					The signed document.
	 * @exception IOException If an I/O exception occurs.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */
	public SignedDocument multipleSign(InputStream in,Repository[] signerReps,byte[][] signersAliases) 
			throws IOException, CryptoServerException {

		//Check parameters
		checkNonNull (in, "missing Document to be signed");
		// signersAliases gets no check of its own; addSignersFromRepositories relies on it being
		// indexable alongside signerReps.
		checkNonNull (signerReps, "missing signer's repositories");

		/*
		 * Instantiate SMimeSigned
		 */ 
		SMimeSigned signed = new SMimeSigned (in, SignedDataStream.IMPLICIT);

		// Add signers
		addSignersFromRepositories(signed, signerReps, signersAliases);
		
		/*
		 * Get the signed document
		 */
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			signed.writeTo (outStream);
		
			SignedDocument signedDocument = new SignedDocument (outStream.toByteArray());
	
			return signedDocument;
			
		} catch (Exception ex) {
			throw new CryptoServerException (Messages.exception_sign_impl1);
		}
			
	}



	/**
	 * This method builds a CMS SignedData structure containing multiple signers. 
	 * Each signer identification is given by its certificate.
	 *
	 * @param in        		The InputStream containing the document to sign.
	 * @param signerCerts      	The signers' certificates.
	 * @param privateKeys		The signers' private keys.
	 * @param otherCertChain	Any other certificate chain to be included.
	 * @return 					The signed document.
	 * @exception IOException If an I/O exception occurs.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */
	public SignedDocument multipleSign (InputStream in, X509Certificate[] signerCerts, PrivateKey[] privateKeys, 
										X509Certificate[] otherCertChain) throws IOException, CryptoServerException {

		//Check parameters
		checkNonNull (in, "missing Document to be signed");
		checkNonNull (signerCerts, "missing signer's repositories");

		/*
		 * Instantiate SMimeSigned
		 */ 
		SMimeSigned signed = new SMimeSigned (in, SignedDataStream.IMPLICIT);

		// Add signers
		int signersNumber = signerCerts.length;
		
		// Certificates and keys are paired by index, so both arrays must have the same length.
		if (signersNumber != privateKeys.length) throw new CryptoServerException("Parameters error");
		
		try {
			
			for (int i = 0; i < signersNumber; i++) {
				// Each key signs as the certificate at the same index.
				signed.addSigner (privateKeys[i], new IssuerAndSerialNumber(signerCerts[i]));
			}
	
			// Without an extra chain, only the signer certificates themselves are embedded.
			if (otherCertChain == null) {
				signed.setCertificates(signerCerts);
			} else {

				// Signer certificates come first, then the extra chain, with no duplicate removal.
				// For example, 2 signer certificates and a 3-certificate chain give a 5-entry
				// array.
				X509Certificate[] certs = new X509Certificate[signerCerts.length + otherCertChain.length];
				
				System.arraycopy(signerCerts, 0, certs, 0, signerCerts.length);
				System.arraycopy(otherCertChain, 0, certs, signerCerts.length, otherCertChain.length);

				signed.setCertificates(certs);
				
			}
		
		} catch (SignatureException e) {
			
			throw new CryptoServerException("Error signing" +e.getMessage());
			
		} catch (InvalidKeyException e) {
			
			throw new CryptoServerException("Invalid Key");

		} catch (NoSuchAlgorithmException e) {
			
			throw new CryptoServerException("Wrong algorithm");
		
		}
		
		/*
		 * Get the signed document
		 */
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			signed.writeTo (outStream);
		
			SignedDocument signedDocument = new SignedDocument (outStream.toByteArray());
	
			return signedDocument;
			
		} catch (Exception ex) {
			throw new CryptoServerException (Messages.exception_sign_impl1);
		}
			
	}


	/**
	 * Add all the signers included in signerReps to SMimeSigned signed.
	 *
	 * @param signed				The SMimeSigned to which add signers.
	 * @param signerReps       		The signers' Repositories.
	 * @param signersAliases		The signers' certificates'aliases.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */
	private void addSignersFromRepositories (SMimeSigned signed, Repository[] signerReps, byte[][] signersAliases) 
			throws CryptoServerException {

		if (signed == null) {
			throw new CryptoServerException (Messages.missing_smimesigned);}
		// An empty repository array is rejected the same way as a null one.
		if (signerReps == null || signerReps.length == 0)
			throw new CryptoServerException (Messages.missing_signers);

		Vector certificates = new Vector();
		Vector signersKeys = new Vector();
		Vector signersIassn = new Vector();

			X509Certificate[] certificateChain;
			X509Certificate signerCert;
			PrivateKey signerKey;
			IssuerAndSerialNumber signerIassn;

		try {
			//Prepare certificates and keys vectors
			for (int i = 0; i < signerReps.length; i++) {

				// signersAliases is indexed in step with signerReps and must have at least as many
				// entries.
				certificateChain = signerReps[i].getX509CertificateChain(signersAliases[i]);
				// The first element of each repository chain is taken as that signer's
				// certificate.
				signerCert =  certificateChain[0];

				// Keys and identifiers are collected for every signer before any signer is added,
				// so a repository failure aborts before the message has any signer.
				signerKey = signerReps[i].getSignatureKey(signersAliases[i]); 

				signerIassn = new IssuerAndSerialNumber(signerCert);

				signersKeys.addElement(signerKey);
				signersIassn.addElement(signerIassn);

				// Certificates are compared with contains(), so a CA certificate shared by several
				// chains is embedded only once. For example, two chains [A, CA] and [B, CA] give
				// [A, CA, B].
				for (int j = 0; j < certificateChain.length; j++) {
					if(!certificates.contains(certificateChain[j])) 
						certificates.addElement(certificateChain[j]);
				}
			}

			//Set certificate chain
			X509Certificate[] setCertChain = new X509Certificate[certificates.size()];
			certificates.copyInto(setCertChain);
			signed.setCertificates ( setCertChain );

			/*
			 * Add signers
			 */
			for (int i = 0; i < signerReps.length; i++) {

				signerKey = (PrivateKey)signersKeys.elementAt(i);
				signerIassn = (IssuerAndSerialNumber)signersIassn.elementAt(i);

				signed.addSigner(signerKey, signerIassn);

			}

		} catch (RepositoryException re) {
			// Unlike the single-signer paths, the repository message is not appended here.
			throw new CryptoServerException (Messages.repository_exception);
		} catch (java.security.InvalidKeyException ike) {
			throw new CryptoServerException (Messages.invalid_Key);
		} catch (java.security.SignatureException se) {
			throw new CryptoServerException (Messages.signature_exception);
		} catch (java.security.NoSuchAlgorithmException iae) {
			throw new CryptoServerException (Messages.algorithm_exception);
		}

	}


	//
	// Explicit Signature options
	//

	/**
	 * Signs the document in an explicit CMS SignedData structure. The signer's identification
	 * is given by its certificate's issuer and serial number. Repository will be used to retrieve the private key.
	 *
	 * @param in        		The InputStream containing the document to sign.
	 * @param signRep       	The signer's Repository.
	 * @param signerCert 		The signer's certificate.
	 * @return 					The encoded SignedData structure.
	 * @exception IOException If an I/O exception occurs.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */

	public byte[] signExplicit(InputStream in, Repository signRep, X509Certificate signerCert) 
			throws IOException, CryptoServerException {

			SMimeSigned signed = null;

			/*
			 * Instantiate SMimeSigned
			 */ 
			signed = new SMimeSigned (in, SignedDataStream.EXPLICIT); 

			if (signed == null)
				throw new CryptoServerException (Messages.exception_sign_impl2);
			
			//Add signer
			addSignerFromCertificate(signed, signRep, signerCert);

			/*
			 * Get the signed document
			 */
			try {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				OutputStream out = new BufferedOutputStream(outStream);
				StreamCopier copier = new StreamCopier ( signed.getInputStream(), out );
				copier.copyStream();
				out.close();
			
				// The copy above reads the whole document through the SignedData stream so the
				// signature can be computed. The copied bytes stay in outStream and are not part
				// of the result: explicit mode leaves the content out, so the caller must keep the
				// original document to verify against.
				return signed.toByteArray();
			
			} catch ( iaik.pkcs.PKCSException pe ) {
				throw new CryptoServerException (Messages.exception_sign_explicit);
			}
	}
	

	/**
	 * Signs the document in an explicit CMS SignedData structure. The signer's identification
	 * is given by its certificate's alias. Repository will be used to retrieve the private key.
	 *
	 * @param in        		The InputStream containing the document to sign.
	 * @param signRep       	The signer's Repository.
	 * @param alias 			The signer's certificate's alias.
	 * @return 					The encoded SignedData structure.
	 * @exception IOException If an I/O exception occurs.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */
	public byte[] signExplicit(InputStream in, Repository signRep, byte[] alias) 
			throws IOException, CryptoServerException {

			SMimeSigned signed = null;

			/*
			 * Instantiate SMimeSigned
			 */ 
			signed = new SMimeSigned (in, SignedDataStream.EXPLICIT);
			if (signed == null)
				throw new CryptoServerException (Messages.exception_sign_impl2);

			// Add signer
			addSignerFromAlias (signed, signRep, alias);

			/*
			 * Get the signed document
			 */
			try {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				OutputStream out = new BufferedOutputStream(outStream);
				StreamCopier copier = new StreamCopier ( signed.getInputStream(), out );
				copier.copyStream();
				
				out.close();
			
				return signed.toByteArray();
			
			} catch ( iaik.pkcs.PKCSException pe ) {
				throw new CryptoServerException (Messages.exception_sign_explicit);
			}
			
	}
	

	/**
	 * Signs the document in an explicit CMS SignedData structure. The signer's identification
	 * is given by its certificate chain and private key.
	 *
	 * @param in        		The InputStream containing the document to sign.
	 * @param privateKey		The signer's private key.
	 * @param certificates 		The signer's certificates route.
	 * @return 					The encoded SignedData structure.
	 * @exception IOException If an I/O exception occurs.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */
	public byte[] signExplicit(InputStream in, PrivateKey privateKey, X509Certificate[] certificates) 
			throws IOException, CryptoServerException {
		
			// Unlike the implicit variant, the certificates are used exactly as given, without
			// arrangeCertChain, so index 0 must already be the signer certificate.
			SMimeSigned signed = null;
			
			// Only null is rejected here; the signer comes from index 0 of this array.
			if (certificates == null)
				throw new CryptoServerException (Messages.missing_certificates);

			/*
			 * Instantiate SMimeSigned
			 */ 
			signed = new SMimeSigned (in, SignedDataStream.EXPLICIT); 
			if (signed == null)
				throw new CryptoServerException (Messages.exception_sign_impl2);

			
			/*
			 * Set certificate chain
			 */ 
			signed.setCertificates (certificates);
			
			//Get the signer certificate (target of the chain)
			X509Certificate signerCertificate = certificates[0];
			
			/*
			 * Add signer
			 */
			try {
				signed.addSigner (privateKey, new IssuerAndSerialNumber (signerCertificate));

			} catch (java.security.InvalidKeyException ike) {
				throw new CryptoServerException (Messages.invalid_Key);
			} catch (java.security.SignatureException se) {
				throw new CryptoServerException (Messages.signature_exception);
			} catch (java.security.NoSuchAlgorithmException iae) {
				throw new CryptoServerException (Messages.algorithm_exception);
			}

			/*
			 * Get the signed document
			 */
			try {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				OutputStream out = new BufferedOutputStream(outStream);
				StreamCopier copier = new StreamCopier ( signed.getInputStream(), out );
				copier.copyStream();
				
				out.close();

				return signed.toByteArray();
			
			} catch ( iaik.pkcs.PKCSException pe ) {
				throw new CryptoServerException (Messages.exception_sign_explicit);
			}
	}
	

	/**
	 * Signs the document in an explicit CMS SignedData structure. The signer's identification
	 * is given by the information in the pkcs#12 file.
	 *
	 * @param in        		The InputStream containing the document to sign.
	 * @param p12				The PKCS12 object with signer's information (cert + key)
	 * @param password 			The password to decrypt the PKCS12 object.
	 * @return 					The encoded SignedData structure.
	 * @exception IOException If an I/O exception occurs.
	 * @exception CryptoServerException If an error occurs during the signing.
	 */
	public byte[] signExplicit(InputStream in, PKCS12 p12, char[] password) 
			throws IOException, CryptoServerException {

			// check parameters
			checkNonNull (in, Messages.input_null);

			checkNonNull (p12, Messages.missing_p12);
			checkNonNull (password, Messages.missing_p12_pwd);
			checkNonEmpty (password, Messages.empty_p12_pwd);

			SMimeSigned signed = null;

			/*
			 * Instantiate SMimeSigned
			 */ 
			signed = new SMimeSigned (in, SignedDataStream.EXPLICIT); 
			if (signed == null)
				throw new CryptoServerException (Messages.exception_sign_impl2);
			
			//Add signer
			addSignerFromPkcs12(signed, p12, password);

			/*
			 * Get the signed document
			 */
			try {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				OutputStream out = new BufferedOutputStream(outStream);
				StreamCopier copier = new StreamCopier ( signed.getInputStream(), out );
				copier.copyStream();
				
				out.close();

				return signed.toByteArray();
			
			} catch ( iaik.pkcs.PKCSException pe ) {
				throw new CryptoServerException (Messages.exception_sign_explicit);
			}
	}


	//
	// Others
	//

	/**
	 * Verify a signed document and collect valid and invalid signer certificates.
	 *
	 * @param signedDoc 			The SignedDocument object.
	 * @return 	true if at least one signature is valid, false otherwise.
	 * @exception CryptoServerException
	 * @exception SignatureException If no signer infos are available.
	 */
  	public boolean verifyAll(SignedDocument signedDoc) throws CryptoServerException, SignatureException {
  		
		// Each call replaces the previous results, so the getters reflect only the last verifyAll
		// on this instance.
		validSigners = new Vector();
		invalidSigners = new Vector();
		
	    SMimeSigned verifiedSignedData = null;
	    
	    
	    try {
	      verifiedSignedData = new SMimeSigned( signedDoc.getInputStream() );

	      // Explicit SignedData does not carry the document, so verification here is limited to
	      // implicit mode and stops with an error otherwise.
	      if (verifiedSignedData.getMode() == SignedDataStream.EXPLICIT) throw new CryptoServerException("Signer: explicit mode detected");

	      // in implicit mode the document is after the ASN1 structure
	      InputStream documentStream = verifiedSignedData.getInputStream();
	      byte[] buffer = new byte[1024];
	      // The content has to be read to its end before signerInfos and verify() below can work,
	      // because the digest is computed while the content streams through; the bytes themselves
	      // are discarded.
	      while (documentStream.read(buffer) > 0){} // skip
	      
	    } catch (IOException e) {
	    	throw new CryptoServerException("Signer: Error reading ASN1 structure!");
	    }
	      
	    SignerInfo[] signerInfos = verifiedSignedData.getSignerInfos();
	    // This condition is thrown as a SignatureException directly, not wrapped in
	    // CryptoServerException.
	    if (signerInfos == null || signerInfos.length == 0) throw new SignatureException("Signer: No signer infos avaiable");

	    X509Certificate signer;

		for (int i = 0, count = signerInfos.length; i < count; i++) { 
	        try {
	        	// verify(i) returns the signer certificate on success. A SignatureException marks
	        	// only this signer as invalid, and the loop goes on with the others.
	        	signer = verifiedSignedData.verify(i);
	        	validSigners.addElement(signer);
	        } catch (SignatureException se){
		        try {
					// The failed signer's certificate is looked up by issuer and serial number in
					// the message. If it is not found, that signer ends up in neither list.
					signer = verifiedSignedData.getCertificate(signerInfos[i].getIssuerAndSerialNumber());
			        invalidSigners.addElement(signer);
				} catch (PKCSException e) {
					e.printStackTrace();
				}
	        }
	    }

		// One valid signature is enough for true, even when others failed.
		if (validSigners.size() > 0) 
			return true;
		else
			return false;

	}
	
	/**
	 * Returns a new array built from the last verifyAll result; requires verifyAll to have run
	 * first.
	 */
	public X509Certificate[] getValidSignerCertificates() {

		X509Certificate[] output = new X509Certificate[validSigners.size()];
		validSigners.copyInto(output);
		
		return output;
	}
	
	/**
	 * Returns a new array built from the last verifyAll result; requires verifyAll to have run
	 * first.
	 */
	public X509Certificate[] getInvalidSignerCertificates() {

		X509Certificate[] output = new X509Certificate[invalidSigners.size()];
		invalidSigners.copyInto(output);
		
		return output;
	}

}
