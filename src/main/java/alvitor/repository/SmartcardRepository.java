/*
 * Presents a smartcard as a Repository by turning alias-keyed calls into SmartCard calls, where
 * one byte alias groups the private key, public key, certificate and chain data objects of an
 * entry. readOnly starts true and only open(String) clears it, after a successful login; the write
 * methods and the private-key reads check it first. aliasCache is filled lazily by aliases() and
 * set to null by methods that change card content. Chains longer than one certificate are kept as
 * a PKCS#7 cert list data object under CERTIFICATE_CHAIN, beside the end-entity certificate.
 * getAlgorithmId hands out SmartcardAlgorithmID values bound to this repository, so signing goes
 * through SmartcardSignature.
 */
package alvitor.repository;

import alvitor.CTException;
import alvitor.smartcard.SmartCard;
import alvitor.smartcard.SmartCardException;
import alvitor.smartcard.SmartCardMechanism;
import alvitor.smartcard.SmartCardObject;
import alvitor.smartcard.pkcs11.PKCS11Exception;
import alvitor.util.Util;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCS7CertList;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  Special repository for smartcard.
 */
public class SmartcardRepository	extends Repository {
	/**
	 * Library path read by init; init rejects a null or empty value.
	 */
	private String dllPath = null;
	// public exponent 65537
	private final byte[] publicExponent = {1, 0, 1};
	/**
	 * Card handle supplied by the constructor; every card operation in this class delegates to it.
	 */
	private transient SmartCard smartCard = null;
	/**
	 * Starts true, and open(String) sets it to false only after login succeeds.
	 */
	private boolean readOnly = true;
	// cache of aliases, reset whenever the card content changes
	private Vector aliasCache = null;

	SmartcardRepository(RepositoryProperties properties, SmartCard smartCard) throws RepositoryException {
		super(properties);
		this.smartCard = smartCard;
	}

	/**
	 * Base properties are loaded before the smartcard-specific path is checked, so a missing path
	 * fails after that loading.
	 */
	void init(RepositoryProperties properties) throws RepositoryException {
		loadProperties(properties);


		dllPath = properties.getProperty(RepositoryProperties.SMARTCARD_DLL_P);
		if (dllPath == null || dllPath.length() == 0) {
			throw new RepositoryException(RepositoryProperties.SMARTCARD_DLL_P + " not set, check repository configuration");
		}
	}

	/**
	 *  Generates a new key pair and returns it in the KeyPair instance.
	 *
	 *@param  alias               Alias where to store the key pair
	 *@param  algorithm           Key algorithm, only "RSA" is supported
	 *@param  keyLength           Modulus length in bits
	 *@exception  RepositoryException  on error
	 */
	public KeyPair generateKeyPair(byte[] alias, String algorithm, int keyLength) throws RepositoryException {
		// Generating keys writes to the card, so a logged-in session is required.
		if (readOnly) throw new RepositoryException("Read Only repository can't be saved");
		// The comparison is case-sensitive, so "rsa" is rejected too.
		if (!algorithm.equals("RSA")) throw new RepositoryException("CyberTrust Toolkit supports only RSA keys");
		PublicKey pub = null;
		SmartcardRSAPrivateKey priv = null;
		try {
			// The card generates the pair with the fixed exponent field {1, 0, 1}. The returned
			// array is read as private key at index 0 and public key at index 1.
			SmartCardObject[] keys = smartCard.generateKeyPair(alias, SmartCardMechanism.RSA_PKCS_KEY_PAIR_GEN, keyLength, publicExponent);
			priv = new SmartcardRSAPrivateKey(smartCard, keys[0]);
			pub = keys[1].toRSAPublicKey();

			// New objects now exist under alias, so the cached alias list is stale.
			aliasCache = null;
			return new KeyPair(pub, priv);
		} catch (Exception e) {
			// Any failure, card or conversion, is reported with this one message and the cause is
			// not attached.
			throw new RepositoryException("Error generating smartcard keypair");
		}
	}

	/**
	 *  Generates a new RSA key pair and returns it in the KeyPair instance.
	 *
	 *@param  alias               Alias where to store the key pair
	 *@param  publicExponent      Public exponent of the new key (not used)
	 *@exception  RepositoryException  on error
	 */
	public KeyPair generateRSAKeyPair(byte[] alias, byte[] publicExponent, int keyLength)
		throws RepositoryException {
		// The publicExponent argument is ignored; the key is always made with the field exponent.
		return generateKeyPair(alias, "RSA", keyLength);
	}

	/**
	 * Replaces a certificateEntry on the smartcard
	 * @param alias the alias to be replaced
	 * @param newAlias this can replace alias or be another alias (same behaviour)
	 * @param certificates
	 * @throws RepositoryException
	 */
	void replacePendingKeypair(byte[] alias, byte[] newAlias, X509Certificate[] certificates) throws RepositoryException {
		if (readOnly) throw new RepositoryException("Read Only repository can't be saved");
		// Cleared before any check, so even a call that fails below forces the next aliases() to
		// reread the card.
		aliasCache = null;
		X509Certificate[] chain;
		try {
			// reorder chain
			chain = Util.sortCertificateChain(certificates);
		} catch (CTException ctex) {
			// After sorting, chain[0] is used as the end-entity certificate in every step below.
			throw new RepositoryException("Can't sort certificate chain");
		}

		// check if old cert exists
		X509Certificate currCert = getX509Certificate(alias);
		// Only a pending entry, a key without a certificate, may be completed; an alias that
		// already has a certificate is refused.
		if (currCert != null) {
			throw new RepositoryException("Certificate olready present, SN: " + currCert.getSerialNumber());
		}

		// check if old key exists and matches
		SmartcardRSAPrivateKey oldKey = null;
		try {
			// The not-found exception thrown inside this try is caught by the catch below, so
			// callers see the read-error message for a missing key as well as for a card failure
			// or a wrong key type.
			oldKey = (SmartcardRSAPrivateKey) getPrivateKey(alias);
			if (oldKey == null)
				throw new RepositoryException("Private Key not found");
		} catch (Exception ex) {
			throw new RepositoryException("Error readind smartcard");
		}

		// The key on the card must match the certificate's public key; a mismatch aborts before
		// anything is written.
		if (!((RSAPublicKey) oldKey.getPublicKey()).equals((RSAPublicKey) chain[0].getPublicKey())) {
			throw new RepositoryException("Certificate chain don't match Private key");
		}

		// store new cert
		try {
			// The certificate is written under newAlias before the alias change below.
			smartCard.saveX509Certificate(newAlias, chain[0]);
		} catch (Exception ex) {
			throw new RepositoryException("Error readind smartcard");
		}

		// store chain
		try {
			// A single certificate gets no data object; getCertificateChain rebuilds a one-element
			// chain from the certificate instead.
			if (chain.length > 1) {
				PKCS7CertList chainp7 = new PKCS7CertList();
				chainp7.setCertificateList(chain);
				byte[] chainBuffer = chainp7.toByteArray();
				smartCard.saveData(newAlias, CERTIFICATE_CHAIN, chainBuffer);
			}
		} catch (Exception ee) {
			// storing the chain is optional
		}
		// The alias change runs last, so a failure in an earlier step leaves the key under the old
		// alias. Only PKCS11Exception is mapped here.
		try {
			// change alias
			smartCard.changeAlias(alias, newAlias);
		} catch (PKCS11Exception pkEx) {
			throw new RepositoryException("Problems updating old alias");
		}
	}

	public Enumeration aliases() throws RepositoryException {
		// The cached Vector is shared; each call returns a fresh enumeration over it.
		if (aliasCache != null)
			return aliasCache.elements();

		try {
			SmartCardObject[] objects = smartCard.getObjects();

			Vector keys = new Vector();
			Vector values = new Vector();

			byte[] alias;

			// Raw byte arrays compare by identity, so the duplicate check runs on Alias wrappers
			// while the raw bytes go into values. A key, a public key and a certificate under one
			// alias give a single entry.
			for (int i = 0; i < objects.length; i++) {
				try {
					alias = objects[i].getAlias();
					if (!keys.contains(new Alias(alias))) {
						keys.addElement(new Alias(alias));
						values.addElement(alias);
					}
				} catch (PKCS11Exception ex) {
					// objects without an alias are skipped
				}
			}

			aliasCache = values;
			return aliasCache.elements();
		} catch (Exception ex) {
			// Any other failure, including reading the object list, is reported with this message.
			throw new RepositoryException("Error looking for object");
		}
	}

	public boolean containsAlias(byte[] alias) throws RepositoryException {
		try {
			// Any object type under the alias counts, and no login is needed.
			SmartCardObject[] objects = smartCard.getObjects(alias);
			if (objects != null && objects.length > 0)
				return true;
		} catch (PKCS11Exception ex) {
			throw new RepositoryException(ex.getMessage());
		}
		return false;
	}

	/**
	 *  Returns whether or not the alias is a trusted certificate.
	 */
	public boolean isCertificateEntry(byte[] alias) throws RepositoryException {
		SmartCardObject obj = null;
		try {
			// Trusted means a certificate whose matching private key is not on the card. A
			// certificate stored by storeCertificate with no key returns true; one completed by
			// storeCertificateChain returns false.
			if ((obj = smartCard.getCertificate(alias)) == null)
				return false;

			if (smartCard.getPrivateKey(obj.toX509Certificate()) == null)
				return true;
			else
				return false;
		} catch (Exception ex) {
			throw new RepositoryException(ex.getMessage());
		}
	}

	/**
	 *  Returns a certificate chain.
	 */
	public Certificate[] getCertificateChain(byte[] alias)
		throws RepositoryException {
		try {
			PKCS7CertList certlist;
			// A stored chain takes precedence; a data object with an empty value is treated like a
			// missing one.
			SmartCardObject data = smartCard.getData(alias, CERTIFICATE_CHAIN);
			byte[] buffer = null;
			if (data != null)
				buffer = data.getValue();

			if (buffer == null || buffer.length == 0) {
				// no stored chain -> try getting only certificate
				SmartCardObject cert = smartCard.getCertificate(alias);
				// Null when the alias has neither a chain nor a certificate.
				if (cert == null)
					return null;
				X509Certificate[] chain = new X509Certificate[1];
				chain[0] = cert.toX509Certificate();
				certlist = new PKCS7CertList();
				certlist.setCertificateList(chain);
			} else
				certlist = new PKCS7CertList(new ByteArrayInputStream(buffer));

			return certlist.getCertificateList();
		} catch (Exception ex) {
			throw new RepositoryException(ex.toString());
		}

	}

	/**
	 * Store a certificate chain
	 * @param alias the alias to be replaced
	 * @param certificates
	 * @throws RepositoryException
	 */
	public void storeCertificateChain(byte[] alias, X509Certificate[] certificates) 
		throws RepositoryException {
		if (readOnly) throw new RepositoryException("Read Only repository can't be saved");
		X509Certificate[] chain;
		try {
			// reorder chain
			chain = Util.sortCertificateChain(certificates);
			// The cache is cleared only once sorting has succeeded.
			aliasCache = null;
		} catch (CTException ctex) {
			throw new RepositoryException("Can't sort certificate chain");
		}

		// check if a key exists
		try {
			SmartCardObject[] keys;
			// A private key must exist under alias. As in replacePendingKeypair, the not-found
			// exception is caught below and reported as a read error.
			if ((keys = smartCard.getPrivateKeys(alias)) == null || keys.length == 0) {
				throw new RepositoryException("Private Key not found");
			}
		} catch (Exception ex) {
			throw new RepositoryException("Error reading smartcard");
		}

		// store new cert
		try {
			// chain[0] becomes the alias's certificate; an existing certificate is not checked for
			// first.
			smartCard.saveX509Certificate(alias, chain[0]);
		} catch (Exception ex) {
			throw new RepositoryException("Error readind smartcard");
		}

		// store chain
		try {
			// A failure while storing the chain is ignored, leaving only the certificate.
			if (chain.length > 1) {
				PKCS7CertList chainp7 = new PKCS7CertList();
				chainp7.setCertificateList(chain);
				byte[] chainBuffer = chainp7.toByteArray();
				smartCard.saveData(alias, CERTIFICATE_CHAIN, chainBuffer);
			}
		} catch (Exception ee) {
			// storing the chain is optional
		}

	}

	public Certificate getCertificate(byte[] alias) throws RepositoryException {
		try {
			SmartCardObject obj;
			// No login is needed to read certificates; null means none under alias.
			if ((obj = smartCard.getCertificate(alias)) == null)
				return null;
			else
				return obj.toX509Certificate();
		} catch (Exception ex) {
			throw new RepositoryException(ex.getMessage());
		}
	}

	public void storeCertificate(byte[] alias, X509Certificate certificate)
		throws RepositoryException {
		if (readOnly) throw new RepositoryException("Read Only repository can't be saved");
		try {
			// No private key is required, so the entry can count as a trusted certificate in
			// isCertificateEntry.
			smartCard.saveX509Certificate(alias, certificate);
			aliasCache = null;

		} catch (Exception ex) {
			throw new RepositoryException(ex.toString());
		}
	}

	public void deleteCertificate(byte[] alias) throws RepositoryException {
		if (readOnly) throw new RepositoryException("Read Only repository can't be saved");
		try {
			smartCard.deleteCertificate(alias);
			aliasCache = null;
		} catch (SmartCardException sce) {
			throw new RepositoryException(sce.toString());
		} catch (PKCS11Exception pkce) {
			throw new RepositoryException(pkce.toString());
		}
	}

	/* Object Management Functions */

	/**
	 *  Returns the private key associated to alias.
	 *@return                                The key value
	 *@exception  RepositoryException  Exception on error
	 */
	public PrivateKey getPrivateKey(byte[] alias) throws RepositoryException {
		// Private key handles need a logged-in session.
		if (readOnly) throw new RepositoryException("Can't access to private information (Read Only mode).");
		try {
			SmartCardObject[] obj;
			// Zero keys give null and one key gives a card-backed wrapper. More than one raises an
			// exception, which the catch below rewraps keeping its message.
			if ((obj = smartCard.getPrivateKeys(alias)) == null || obj.length == 0) {
				return null;
			} else if (obj.length == 1)
				return new SmartcardRSAPrivateKey(smartCard, obj[0]);
			else
				throw new RepositoryException("Multiple keys assigned to the same alias");
		} catch (Exception ex) {
			throw new RepositoryException(ex.getMessage());
		}
	}

	/**
	 *  Returns the KeyPair for alias, or null if it can't be read.
	 *@exception  RepositoryException  Exception on error
	 */
	public KeyPair getKeyPair(byte[] alias)
		throws RepositoryException {
			// In read-only mode the exception from getPrivateKey propagates. A missing key makes
			// the call on skey below throw, and the catch then returns null.
			SmartcardRSAPrivateKey skey = (SmartcardRSAPrivateKey  ) getPrivateKey(alias);

			try {
				PublicKey pkey;

				pkey = skey.getPublicKey();

				if ((skey == null) || (pkey == null)) {
					return null;
				}

				return new KeyPair(pkey, skey);

			} catch (Exception ex) {
				return null;
			}
	}

	public PublicKey getPublicKey(byte[] alias)
		throws RepositoryException  {
		try {
			// Without login, the public key object is read directly; after login, it comes from
			// the private key wrapper.
			if (readOnly) {
				SmartCardObject[] obj = smartCard.getPublicKeys(alias);
				if (obj == null || obj.length == 0) {
					return null;
				} else if (obj.length == 1)
					return obj[0].toRSAPublicKey();
				else
					throw new RepositoryException("Multiple keys assigned to the same alias");

			} else {
				// A missing key makes skey null; the call on it throws and the generic catch
				// returns null.
				SmartcardRSAPrivateKey skey = (SmartcardRSAPrivateKey  ) getPrivateKey(alias);
				PublicKey pkey;
				if ((pkey = skey.getPublicKey()) == null)
					return null;
				else
					return pkey;
			}
		} catch (RepositoryException ex) {
			// RepositoryException, such as the multiple-keys error, is passed through unchanged;
			// every other failure becomes null.
			throw ex;
		} catch (Exception ex) {
			return null;
		}
	}
	public void storePrivateKey(byte[] alias, PrivateKey privateKey, X509Certificate[] chain)
		throws RepositoryException  {
		if (readOnly) throw new RepositoryException("Read Only repository can't be saved");
		try {
			// Cleared first, so even a failed save forces a reread of aliases.
			aliasCache = null;
			// The public key comes from chain[0]. Both keys are rebuilt from their encodings as
			// IAIK types before saving.
			java.security.PublicKey pubKey = chain[0].getPublicKey();
			RSAPublicKey pk = new RSAPublicKey(pubKey.getEncoded());
			RSAPrivateKey prk = new RSAPrivateKey(privateKey.getEncoded());
			smartCard.saveRSAPrivateKey(prk, alias);
			smartCard.saveRSAPublicKey(pk, alias);
			// A certificate whose subject equals fakeName marks a placeholder, so only the two
			// keys are stored.
			if (chain[0].getSubjectDN().equals(fakeName)) {
				// no certificates to store
			} else {
				// storeCertificateChain checks again that the private key just saved is present.
				storeCertificateChain(alias, chain);

			}
		} catch (CTException ee) {
			throw new RepositoryException("Invalid certificate chain");
		} catch (InvalidKeyException ik) {
			throw new RepositoryException("Invalid keys");
		} catch (Exception ex) {
			throw new RepositoryException("Error saving objects on smartcard");
		}
	}

	/**
	 *  Deletes the entry identified by alias.
	 */
	public void deletePrivateKey(byte[] alias)
		throws RepositoryException  {
		if (readOnly) throw new RepositoryException("Read Only repository can't be saved");
		try {
			// All objects under alias are removed first, then the chain data object.
			smartCard.deleteObjects(alias);
			smartCard.deleteData(alias, CERTIFICATE_CHAIN);

			aliasCache = null;
		} catch (Exception ex) {
			throw new RepositoryException(ex.toString());
		}
	}

	/**
	 *  Returns true if the alias corresponds to a key-pair inserton.
	 */
	public boolean isKeyEntry(byte[] alias) throws RepositoryException {
		try {
			SmartCardObject[] obj;
			// Only needs key objects to be listed, so it works without login.
			if ((obj = smartCard.getPrivateKeys(alias)) == null || obj.length == 0)
				return false;
			return true;
		} catch (Exception ex) {
			throw new RepositoryException(ex.getMessage());
		}
	}

	public void changePassword(String oldPassword, String newPassword) throws RepositoryException {
		if (readOnly) throw new RepositoryException("Read Only repository can't be saved");
		try {
			// The card checks the old PIN; a failure is reported with its message after the
			// prefix.
			smartCard.changePIN(oldPassword, newPassword);
		} catch (Exception ex) {
			throw new RepositoryException("changing PIN" + ex.getMessage());
		}
	}

	public boolean isOpened(boolean withValidation) {
		try {
			if (withValidation) {
				// With validation, a session without login counts as not opened.
				if (smartCard.isOpened() && smartCard.isLogined()) {
					return true;
				} else {
					return false;
				}
			} else return smartCard.isOpened();
		} catch (Exception ex) {
			return false;
		}
	}

	public void open() throws RepositoryException {
		// no password - no login
		try {
			// Opens a session without login, so readOnly keeps its current value.
			smartCard.open(false, true);
		} catch (Exception ex) {
			throw new RepositoryException("Error logging into the smartcard:\n\t" + ex.getMessage());
		}
	}

	public void open(String password) throws RepositoryException {
		try {
			// An open failure keeps only the CARD_SESSION_ERROR code; the cause is not attached.
			smartCard.open(false, true);
		} catch (Exception ex) {
			throw new RepositoryException("Error opening exclusive session:\n\t" , RepositoryException.CARD_SESSION_ERROR);
		}

		try {
			smartCard.login(password);
			// Set only after login succeeds, which opens the write and private-key methods.
			readOnly = false;
		} catch (Exception ex) {
			// A failed login closes the session just opened before the PIN_ERROR code is thrown.
			smartCard.close();
			throw new RepositoryException("Pin error:\n\t" , RepositoryException.PIN_ERROR);
		}

	}

	public void close() {
		try {
			// Logout and close are tried independently, so close still runs when logout fails, and
			// neither failure reaches the caller.
			smartCard.logout();
		} catch (Throwable ex) { }
		try {
			smartCard.close();
		} catch (Throwable ex) { }
	}

	public SmartCard getSmartCard() {
		return smartCard;
	}

	public String toString() {
		String ret = "Smartcard content: \n";
		SmartCardObject[] obj;
		try {
			obj = smartCard.getObjects();
		} catch (Exception ex) {
			return "Error reading PKCS11 Objects";
		}

		if (obj != null) {
			for (int i = 0; i < obj.length; i++) {
				try {
					try {
						// The alias bytes are decoded with the platform charset; an object with no
						// alias is listed by its label instead.
						ret += "alias (Pkcs11 ID):" + new String(obj[i].getAlias()) + "\n";
					} catch (Exception ex) {
						ret += "label (Pkcs11 Label):" + obj[i].getLabel() + "\n";
					}

					// Each object adds at most one type-specific line. A certificate that fails to
					// decode skips its line, but its alias line has already been added.
					int classType = obj[i].getClassType();
					if (classType == SmartCardObject.CERTIFICATE.intValue()) {
						X509Certificate cert = obj[i].toX509Certificate();
						ret += "Certificate: " + cert.getSubjectDN() + " SN: " + cert.getSerialNumber();
					}
					if (classType == SmartCardObject.PRIVATE_KEY.intValue())
						ret += "Private Key length:" + obj[i].getModulusBits();
					if (classType == SmartCardObject.PUBLIC_KEY.intValue())
						ret += "Public Key length:" + obj[i].getModulusBits();
					if (classType == SmartCardObject.DATA.intValue())
						ret += "Data : " + obj[i].getApplication();
					ret += "\n";
				} catch (Exception ex) {
					// A failing object is skipped and the loop goes on with the next one.
					continue;
				}
			}
		}
		return ret;
	}

	/**
	 *  Deletes all objects on the smartcard.
	 *
	 *@exception  RepositoryException  Exception on error
	 */
	public void deleteAll()
		throws RepositoryException {
		// Removes every object on the card, not just one alias's entries.
		if (readOnly) throw new RepositoryException("Read Only repository can't be saved");
		try {
			smartCard.deleteObjects();
			aliasCache = null;
		} catch (Exception ex) {
			throw new RepositoryException("resetting smartcard");
		}

	}

	/**
	 * Return all private keys on smartcard for the alias
	 */
	public PrivateKey[] getPrivateKeys(byte[] alias)
		throws RepositoryException {
		// Each key under alias is wrapped; any failure is reported with this generic message.
		if (readOnly) throw new RepositoryException("Can't access to private information (Read Only mode).");
		try {
			SmartCardObject[] obj;
			obj = smartCard.getPrivateKeys(alias);
			PrivateKey[] ret = new PrivateKey[obj.length];
			for (int i = 0; i < obj.length; i++)
				ret[i] = new SmartcardRSAPrivateKey(smartCard, obj[i]);
			return ret;
		} catch (Exception ex) {
			throw new RepositoryException("resetting smartcard");
		}
	}

	/**
	 *  The signature algorithm implemented for this repository
	 */
	public AlgorithmID getSignatureAlgorithm() {
		// SHA/RSA is the default signature algorithm for this repository.
		return getAlgorithmId("SHA/RSA");
	}

	/**
	 *  Returns the AlgorithmID for the signature algorithmName
	 */
	AlgorithmID getAlgorithmId(String algorithmName) {
		// "SHA/RSA" and "SHA1/RSA" give the same identifier with implementation name "SHA/RSA",
		// which SmartcardAlgorithmID maps to a SHA digest. Any other name, "SHA256/RSA" for
		// example, returns null.
		if (algorithmName.equals("MD5/RSA"))
			return new SmartcardAlgorithmID(
									this,
									"1.2.840.113549.1.1.4",
									"md5WithRSAEncryption",
									"MD5/RSA");
		else if (algorithmName.equals("SHA/RSA") || algorithmName.equals("SHA1/RSA"))
			return new SmartcardAlgorithmID(
									this,
									"1.3.14.3.2.29",
									"sha1WithRSAEncryption",
									"SHA/RSA");
		else
			return null;
	}
}
