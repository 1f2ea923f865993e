/*
 * Serves as the base for key and certificate stores. The constructors read alias prefixes,
 * key-generation settings and key-usage patterns from properties, and they throw if any required
 * setting is missing. Subclasses supply the storage primitives, such as aliases, getCertificate
 * and storePrivateKey. On top of these the class builds PKCS#12 import and export, lookup by
 * issuer and serial or by public key, and usage-filtered getters. A generated key pair is first
 * stored under a pending alias with a placeholder self-signed certificate. updatePendingKeypair
 * later finds that entry by public key and hands it to replacePendingKeypair with the real chain.
 */
package alvitor.repository;

import alvitor.CTException;
import alvitor.util.Util;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509Extensions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Random;

/**
 * Abstract class with common repository operations.
 */
public abstract class Repository implements RepositoryConstants {

	/**
	 * Static and shared by every instance; setDebugMode turns it on for good, and it gates
	 * logException and debugLog.
	 */
	private static boolean debugMode = false;

	// **** properties ****

	public String ENCRYPTION_ALIAS;
	/**
	 * loadProperties requires each of these prefixes to be non-empty. pendingAliasFor and
	 * currentAliasFor append a free numeric index to them.
	 */
	public String PENDING_ENCRYPTION_ALIAS;
	public String SIGNATURE_ALIAS;
	public String PENDING_SIGNATURE_ALIAS;
	/**
	 * Used whole as one alias, with no index appended, by getCACertificate and storeCACertificate.
	 */
	public String CA_ALIAS;

	// keys generation properties
	private String signatureKeyType;
	/**
	 * getIntProperty defaults these lengths to 0, and loadProperties rejects 0 as unset; other
	 * values are kept as read.
	 */
	private int signatureKeyLength;
	private String encryptionKeyType;
	private int encryptionKeyLength;

	/**
	 * Each array holds KEY_USAGE_ARRAY_LENGTH flags built by parseUsage. The matching CheckAll
	 * flag makes matchUsage require an exact match instead of a subset.
	 */
	private boolean[] signatureUsage;
	private boolean signatureUsageCheckAll;
	private boolean[] encryptionUsage;
	private boolean encryptionUsageCheckAll;
	private boolean[] caUsage;
	private boolean caUsageCheckAll;

	/**
	 * Placeholder subject and issuer for the self-signed certificate that storePrivateKey(byte[],
	 * KeyPair) attaches. getX509Certificate and getX509CertificateChain treat a certificate with
	 * this subject as absent.
	 */
	static Name fakeName = new Name();

	static {
		fakeName.addRDN(ObjectID.country, "IT");
		fakeName.addRDN(ObjectID.locality, "Rome");
		fakeName.addRDN(ObjectID.organization, "ExampleCompany");
		fakeName.addRDN(ObjectID.organizationalUnit, "ITSecurity");
		fakeName.addRDN(ObjectID.commonName, "fakeSelfSignedCertificate");
	}

	/**
	 * loadProperties throws on the first missing setting, so construction fails rather than
	 * leaving required fields unset.
	 */
	Repository(RepositoryProperties properties)
			throws RepositoryException {

		loadProperties(properties);

	}

	/**
	 * The stream is read but not closed here. An IOException while loading becomes a
	 * RepositoryException with a generic message.
	 */
	Repository(InputStream reader)
			throws RepositoryException {

		try {

			RepositoryProperties properties = new RepositoryProperties();
				
			properties.load(reader);

			loadProperties(properties);

		}
		catch (IOException e) {

			logException(e);

			throw new RepositoryException
			("Error reading settings");
		}
	}

	/**
	 * Checks run in the order shown, and the first missing key is named in the exception; fields
	 * assigned before that point keep their values. The three CheckAll flags default to false,
	 * which selects subset matching.
	 */
	void loadProperties(RepositoryProperties properties)
			throws RepositoryException {

		ENCRYPTION_ALIAS =
			properties.getProperty(RepositoryProperties.ENCRYPTION_ALIAS_P);

		if (ENCRYPTION_ALIAS == null || ENCRYPTION_ALIAS.length() == 0) {

			throw new RepositoryException
			(RepositoryProperties.ENCRYPTION_ALIAS_P +
			" not set, check repository configuration");
		}

		PENDING_ENCRYPTION_ALIAS =
			properties.getProperty(RepositoryProperties.PENDING_ENCRYPTION_ALIAS_P);

		if (PENDING_ENCRYPTION_ALIAS == null ||
				PENDING_ENCRYPTION_ALIAS.length() == 0) {

			throw new RepositoryException
			(RepositoryProperties.PENDING_ENCRYPTION_ALIAS_P +
			" not set, check repository configuration");
		}

		SIGNATURE_ALIAS =
			properties.getProperty(RepositoryProperties.SIGNATURE_ALIAS_P);

		if (SIGNATURE_ALIAS == null || SIGNATURE_ALIAS.length() == 0) {

			throw new RepositoryException
			(RepositoryProperties.SIGNATURE_ALIAS_P +
			" not set, check repository configuration");
		}

		PENDING_SIGNATURE_ALIAS =
			properties.getProperty(RepositoryProperties.PENDING_SIGNATURE_ALIAS_P);

		if (PENDING_SIGNATURE_ALIAS == null ||
				PENDING_SIGNATURE_ALIAS.length() == 0) {

			throw new RepositoryException
			(RepositoryProperties.PENDING_SIGNATURE_ALIAS_P +
			" not set, check repository configuration");
		}

		CA_ALIAS =
			properties.getProperty(RepositoryProperties.CA_ALIAS_P);

		if (CA_ALIAS == null ||
				CA_ALIAS.length() == 0) {

			throw new RepositoryException
			(RepositoryProperties.CA_ALIAS_P +
			" not set, check repository configuration");
		}
			
			
		signatureKeyType = properties.getProperty(RepositoryProperties.SIGNATURE_KEY_TYPE_P);

		if (signatureKeyType == null || signatureKeyType.length() == 0) {

			throw new RepositoryException
			(RepositoryProperties.SIGNATURE_KEY_TYPE_P +
			" not set, check repository configuration");
		}
			
		// An absent key and an explicit 0 both fall to 0 and throw; nonzero values, negative ones
		// included, pass.
		signatureKeyLength = properties.getIntProperty(RepositoryProperties.SIGNATURE_KEY_LENGTH_P,0);
			

		if (signatureKeyLength == 0) {

			throw new RepositoryException
			(RepositoryProperties.SIGNATURE_KEY_LENGTH_P +
			" not set, check repository configuration");
		}
			
		encryptionKeyType = properties.getProperty(RepositoryProperties.ENCRYPTION_KEY_TYPE_P);

		if (encryptionKeyType == null || encryptionKeyType.length() == 0) {

			throw new RepositoryException
			(RepositoryProperties.ENCRYPTION_KEY_TYPE_P +
			" not set, check repository configuration");
		}
			
		encryptionKeyLength = properties.getIntProperty(RepositoryProperties.ENCRYPTION_KEY_LENGTH_P,0);
			
		if (encryptionKeyLength == 0) {

			throw new RepositoryException
			(RepositoryProperties.ENCRYPTION_KEY_LENGTH_P +
			" not set, check repository configuration");
		}

		String usage = null;
			
		usage = properties.getProperty(RepositoryProperties.USAGE_ENCIPHER_P);

		if (usage == null || usage.length() == 0) {

			throw new RepositoryException
 			(RepositoryProperties.USAGE_ENCIPHER_P +
			" not set, check repository configuration");
		}
			
		encryptionUsage = parseUsage(usage);

		encryptionUsageCheckAll =
			properties.getBooleanProperty(RepositoryProperties.USAGE_ENCIPHER_CHECKALL_P, false);


		usage = properties.getProperty(RepositoryProperties.USAGE_SIGN_P);

		if (usage == null || usage.length() == 0) {

			throw new RepositoryException
			(RepositoryProperties.USAGE_SIGN_P +
			" not set, check repository configuration");
		}
			
		signatureUsage = parseUsage(usage);

		signatureUsageCheckAll =
			properties.getBooleanProperty(RepositoryProperties.USAGE_SIGN_CHECKALL_P, false);
	
		usage = properties.getProperty(RepositoryProperties.USAGE_CA_P);

		if (usage == null || usage.length() == 0) {

			throw new RepositoryException
			(RepositoryProperties.USAGE_CA_P +
			" not set, check repository configuration");
		}
			
		caUsage = parseUsage(usage);
	
		caUsageCheckAll =
			properties.getBooleanProperty(RepositoryProperties.USAGE_CA_CHECKALL_P, false);

	}

	/**
	 * Character i becomes true only when its numeric value is 1. Any other character, or an index
	 * past the end (the StringIndexOutOfBoundsException is caught), gives false. Example: "101"
	 * with nine flags gives true, false, true, then six false. Characters beyond
	 * KEY_USAGE_ARRAY_LENGTH are ignored.
	 */
	private boolean[] parseUsage (String usage) {
		boolean[] result = new boolean[KEY_USAGE_ARRAY_LENGTH];

		for (int i = 0; i < KEY_USAGE_ARRAY_LENGTH; i++) {
			try { 
				if (Character.getNumericValue(usage.charAt(i)) == 1) {
					result[i] = true;
				}
				else {
					result[i] = false;
				}
			}
			catch(Throwable t) {
				result[i] = false;
			}
		}

		return result;
	}

	/**
	 * Decrypts with the password, takes the key bag's private key, and stores it under alias with
	 * the sorted certificates. A null password throws NullPointerException. If the chain cannot be
	 * sorted (CTException), the import fails as "Wrong certificates chain".
	 */
	public void importPKCS12
			(PKCS12 pkcs12, String password, byte[] alias)
			throws RepositoryException {

		try {
			pkcs12.decrypt(password.toCharArray());

			storePrivateKey(
				alias,
				pkcs12.getKeyBag().getPrivateKey(),
				Util.sortCertificateChain(
					CertificateBag.getCertificates(pkcs12.getCertificateBags())));

		}
		catch (PKCSException e) {

			logException(e);

			throw new RepositoryException(e.getMessage());
		}
		catch (CTException e) {

			logException(e);

			throw new RepositoryException
			("Wrong certificates chain");
		}
	}

	/**
	 * Same as the PKCS12 overload, but first parses the container from the stream; read errors
	 * become RepositoryException.
	 */
	public void importPKCS12
			(InputStream reader, String password, byte[] alias)
			throws RepositoryException {

		try {

			PKCS12 pkcs12 = new PKCS12(reader);
	
			pkcs12.decrypt(password.toCharArray());

			storePrivateKey(
				alias,
				pkcs12.getKeyBag().getPrivateKey(),
				Util.sortCertificateChain(
					CertificateBag.getCertificates(pkcs12.getCertificateBags())));

		}
		catch (IOException e) {

			logException(e);

			throw new RepositoryException(e.getMessage());
		}
		catch (PKCSException e) {

			logException(e);

			throw new RepositoryException(e.getMessage());
		}
		catch (CTException e) {

			logException(e);

			throw new RepositoryException
			("Wrong certificates chain");
		}
	}

	/**
	 * Builds an unencrypted PKCS12 object. The key bag and the first certificate bag carry the
	 * same local key ID, the alias bytes, which pairs them. A null chain, which includes an entry
	 * holding only the placeholder certificate, throws before any bag is built.
	 */
	public PKCS12 exportPKCS12(byte[] alias)
			throws RepositoryException {

		try {

			PrivateKey key = getPrivateKey(alias);

			/* BAGS */
			X509Certificate[] chain = getX509CertificateChain(alias);
			if (chain == null)
				throw new RepositoryException("No certificate chain for the alias");
			try {
				// If sorting fails the chain keeps the order getX509CertificateChain returned.
				chain = Util.sortCertificateChain(chain);
			}
			catch(CTException e) {}
				
			/* REPOSITORY ALIAS, USED AS LOCAL KEY ID FOR KEY AND CERTIFICATE */
			byte[] localKeyID = alias;
				
			/* SUBJECT DN, FRIENDLY NAME FOR THE CERTIFICATE */
			String certificateFriendlyName = chain[0].getSubjectDN().toString();

			/* FRIENDLY NAME FOR THE KEY */
			String keyFriendlyName = new String(alias);

				

			KeyBag kb = new KeyBag(key, keyFriendlyName, localKeyID);
				
			CertificateBag[] cb = new CertificateBag[chain.length];

			// Only the first certificate gets a friendly name (its subject DN) and the local key
			// ID; the remaining chain members get plain bags.
			cb[0] = new CertificateBag (
				chain[0],
				certificateFriendlyName,
				localKeyID);

			for (int i = 1; i<chain.length; i++) {
				cb[i] = new CertificateBag(chain[i]);
			}


			return new PKCS12(kb, cb);
		}
		catch (PKCSException e) {

			logException(e);

			throw new RepositoryException(e.getMessage());
		}
	}


	/**
	 * Same assembly as the other exportPKCS12. The result is then password-encrypted and written
	 * to the caller's stream, which is not closed here.
	 */
	public void exportPKCS12(byte[] alias, OutputStream writer, String password)
			throws RepositoryException {

		try {

			PrivateKey key = getPrivateKey(alias);

			/* BAGS */
			X509Certificate[] chain = getX509CertificateChain(alias);
			if (chain == null)
				throw new RepositoryException("No certificate chain for the alias");
			try {
				chain = Util.sortCertificateChain(chain);
			}
			catch(CTException e) {}
				
			/* REPOSITORY ALIAS, USED AS LOCAL KEY ID FOR KEY AND CERTIFICATE */
			byte[] localKeyID = alias;
				
			/* SUBJECT DN, FRIENDLY NAME FOR THE CERTIFICATE */
			String certificateFriendlyName = chain[0].getSubjectDN().toString();

			/* FRIENDLY NAME FOR THE KEY */
			String keyFriendlyName = new String(alias);

				

			KeyBag kb = new KeyBag(key, keyFriendlyName, localKeyID);
				
			CertificateBag[] cb = new CertificateBag[chain.length];

			cb[0] = new CertificateBag (
				chain[0],
				certificateFriendlyName,
				localKeyID);

			for (int i = 1; i<chain.length; i++) {
				cb[i] = new CertificateBag(chain[i]);
			}

			PKCS12 pkcs = new PKCS12(kb, cb);
			pkcs.encrypt(password.toCharArray());
			pkcs.writeTo(writer);
		}
		catch (IOException e) {

			logException(e);

			throw new RepositoryException(e.getMessage());
		}
		catch (PKCSException e) {

			logException(e);

			throw new RepositoryException(e.getMessage());
		}
	}

	/**
	 * Each of these three checks matches the certificate's flags against the configured pattern
	 * and CheckAll mode for that role.
	 */
	public boolean isValidForSignature(boolean[] usage) {

		return matchUsage(usage, signatureUsage, signatureUsageCheckAll);
	}

	public boolean isValidForEncryption(boolean[] usage) {

		return matchUsage(usage, encryptionUsage, encryptionUsageCheckAll);
	}

	public boolean isValidCA(boolean[] usage) {
		
		return matchUsage(usage, caUsage, caUsageCheckAll);
	}

	/**
	 * Compares a certificate's 9 key usage flags with a configured pattern. With checkAll every
	 * flag must be equal. Otherwise each flag set in the
	 * pattern must also be set in the certificate, and extra certificate flags are allowed:
	 * pattern 100000000 accepts 101000000 but rejects 001000000.
	 */
	private boolean matchUsage(boolean[] certUsage, boolean[] pattern, boolean checkAll) {
		// A null flag array is rejected under checkAll. Otherwise it is read as all false, so it
		// passes only a pattern with no flags set.
		if (certUsage == null && checkAll == true) return false;
		if (certUsage == null && checkAll == false) {
			certUsage = new boolean[KEY_USAGE_ARRAY_LENGTH];
		}
		boolean result = true;
		for (int i = 0; i < KEY_USAGE_ARRAY_LENGTH; i++) {
			if (checkAll) {
				// Exact mode: result stays true only if every position is equal.
				result = result && pattern[i] == certUsage[i];
			}
			else {

				// The expression (p && c) == p is false only when p is true and c is false.
				// Example: pattern true with certificate false fails; pattern false passes
				// whatever the certificate has.
				result = result &&
				(pattern[i] && certUsage[i]) == pattern[i];
			}
		}

		return result;
	}
	
	/**
	 * Scans aliases in enumeration order and returns the first whose certificate has this issuer
	 * DN and serial. Aliases whose certificate fails to load or parse are skipped. Returns null
	 * when nothing matches or when aliases() itself fails.
	 */
	public byte[] findAlias(Name issuerName, BigInteger serialNumber) {

		Certificate cert = null;

		try {
			for (Enumeration iter = aliases(); iter.hasMoreElements(); ) {
				byte[] alias = (byte[])iter.nextElement();
				try {
					cert = getCertificate(alias);
				}
				catch (RepositoryException e) {
					logException(e);
					cert = null;
				}
				if (cert != null) {
					try {
						// Re-parses the stored certificate to reach issuer DN and serial as Name
						// and BigInteger for the equals checks.
						X509Certificate x509Certificate = new X509Certificate(cert.getEncoded());
						if (x509Certificate.getIssuerDN().equals(issuerName) &&
							x509Certificate.getSerialNumber().equals(serialNumber))
							return alias;
					}
					catch(CertificateException e) {}
				}
			}
	    }
	    catch (RepositoryException e) {
		    logException(e);
	    }
		return null;
	}

	/**
	 * Returns the first alias whose public key equals the argument. Per-alias errors are skipped
	 * silently. This is how a pending entry is found, because its placeholder certificate carries
	 * the generated public key.
	 */
	public byte[] findAlias(PublicKey publicKey) {
		try{
			for (Enumeration iter = aliases(); iter.hasMoreElements(); ) {
				byte[] alias = (byte[])iter.nextElement();
				try{
					PublicKey foundKey = getPublicKey(alias);
					if (foundKey != null && foundKey.equals(publicKey)) {
						return alias;
					}
				}
				catch(RepositoryException e) {

				}
			}
		}
		catch(RepositoryException e) {
			logException(e);
		}
		return null;
	}

	/**
	 * Counts aliases that start with the prefix (n). It returns n if prefix+n is free; otherwise
	 * it searches downward from n for a free index. Example: with "sig0" and "sig2", n is 2 and
	 * "sig2" is taken, so the search returns 1. With n matching aliases, at most n of the n+1
	 * candidates 0..n can be taken, so the search always succeeds. Any alias sharing the prefix
	 * counts toward n, numbered or not.
	 */
	private int nextAliasIndex(String currentPrefix) throws RepositoryException {

		int numItems = 0;

		Hashtable usedIndexes = new Hashtable();

		try {
			for (Enumeration iter = aliases(); iter.hasMoreElements(); ) {

				byte[] alias = (byte[])iter.nextElement();

				String stringAlias = new String(alias);
				if(stringAlias.startsWith(currentPrefix)){
					numItems++;
					usedIndexes.put(stringAlias,alias);
				}
			}

			if (usedIndexes.containsKey(currentPrefix + numItems)) {
				for (int index=numItems;index>=0;index--) {
					if(!usedIndexes.containsKey(currentPrefix + index)){
						return index;
					}
				} 			
			}
		}
		catch(Exception e) {
			logException(e);

			throw new RepositoryException
			("Problems accessing repository, \n" + e.getMessage());
		}

		// Common case: no gap, so the count itself is the next index.
		return numItems;
	}

	/**
	 * Usage codes are ENCRYPTION and SIGNATURE, as in keyTypeFor and keyLengthFor; any other value
	 * throws. The alias is the configured pending prefix followed by the next free
	 * index. For example, prefix "penc" and index 3 give "penc3", encoded with the platform
	 * default charset.
	 */
	private byte[] pendingAliasFor(int usage)
			throws RepositoryException {

		String alias;
		int number;
		switch (usage) {
			case ENCRYPTION: {
				alias = PENDING_ENCRYPTION_ALIAS;
				number = nextAliasIndex(PENDING_ENCRYPTION_ALIAS);
				break;
			}
			case SIGNATURE: {
				alias = PENDING_SIGNATURE_ALIAS;

				number = nextAliasIndex(PENDING_SIGNATURE_ALIAS);

                break;
			}
			default:
				throw new RepositoryException
				("Invalid Keypair usage: neither SIGNATURE nor ENCRYPTION.");
		}

		return (alias+number).getBytes();

	}

	/**
	 * Like pendingAliasFor, but uses the current-key prefixes; updatePendingKeypair uses it to
	 * name the entry a pending key moves to. Example: prefix "sig" and index 1 give "sig1".
	 */
	private byte[] currentAliasFor(int usage)
			throws RepositoryException {

		String alias;
		int number;
		switch (usage) {
			case ENCRYPTION: {
				alias = ENCRYPTION_ALIAS;
				number = nextAliasIndex(ENCRYPTION_ALIAS);
				break;
			}

			case SIGNATURE: {
				alias = SIGNATURE_ALIAS;

				number = nextAliasIndex(SIGNATURE_ALIAS);

                break;
			}

			default:
				throw new RepositoryException
				("Invalid Keypair usage: neither SIGNATURE nor ENCRYPTION.");
		}
		return (alias+number).getBytes();
	}

	/**
	 * Returns null when the alias has no certificate, holds only the placeholder, or fails the
	 * encryption usage pattern. So a pending key never yields an encryption certificate.
	 */
	public X509Certificate getEncryptionCertificate(byte[] alias)
			throws RepositoryException {
		X509Certificate cert = getX509Certificate(alias);
		if(cert==null)
			return null;
		if(!isValidForEncryption(cert.getKeyUsage()))
			return null;

		return cert;
	}

	public X509Certificate getSignatureCertificate(byte[] alias)
			throws RepositoryException {
		X509Certificate cert = getX509Certificate(alias);
		if(cert==null)
			return null;
		if(!isValidForSignature(cert.getKeyUsage()))
			return null;

		return cert;
	}

	public X509Certificate getEncryptionCertificate(Name issuerName, BigInteger serialNumber)
			throws RepositoryException {
		X509Certificate cert = getX509Certificate(issuerName,serialNumber);
		if(cert==null)
			return null;
		if(!isValidForEncryption(cert.getKeyUsage()))
			return null;

		return cert;
	}

	public X509Certificate getSignatureCertificate(Name issuerName, BigInteger serialNumber)
			throws RepositoryException {
		X509Certificate cert = getX509Certificate(issuerName,serialNumber);
		if(cert==null)
			return null;
		if(!isValidForSignature(cert.getKeyUsage()))
			return null;

		return cert;
	}

	/**
	 * Does not apply the placeholder check that getX509Certificate does. Every exception,
	 * including a RepositoryException from getCertificate, is rethrown with only its message.
	 */
	public X509Certificate getCACertificate()
			throws RepositoryException {
		try{
			Certificate cert =
				getCertificate(CA_ALIAS.getBytes());

			if(cert==null)
				return null;

			X509Certificate x509Cert = new X509Certificate(cert.getEncoded());

			if(!isValidCA(x509Cert.getKeyUsage()))
				return null;

			return x509Cert;
		}
		catch(Exception e) {
			logException(e);

			throw new RepositoryException(e.getMessage());
		}
	}
	
	/**
	 * storeCertificate's failure is rethrown with a prefix that names the CA.
	 */
	public void storeCACertificate(X509Certificate cert) throws RepositoryException
	{
		try{
			storeCertificate(
				CA_ALIAS.getBytes(),
				cert);
		}
		catch (RepositoryException e) {
			logException(e);

			throw new RepositoryException("Unable to set CA certificate: "+e.getMessage());
		}
	}
	
	/**
	 * Returns null for an absent or empty chain. Otherwise it converts the chain to IAIK
	 * certificates and tries to sort it, keeping the stored order if sorting fails.
	 */
	public X509Certificate[] getX509CertificateChain(byte[] alias)
			throws RepositoryException {

		try{
			Certificate[] chain = getCertificateChain(alias);

			if(chain==null || chain.length == 0)
				return null;

			X509Certificate[] x509Chain = iaik.utils.Util.convertCertificateChain(chain);

			try {
				x509Chain = Util.sortCertificateChain(x509Chain);
			}
			catch(CTException e) {}

			// The placeholder self-signed certificate counts as no certificate
			if (x509Chain[0].getSubjectDN().equals(fakeName))
				return null;

			return x509Chain;
		}
		catch(CertificateException e) {
			logException(e);

			throw new RepositoryException(e.getMessage());
		}
	}

	public X509Certificate[] getX509CertificateChain(Name issuerName, BigInteger serialNumber)
			throws RepositoryException {
		byte[] alias = findAlias(issuerName,serialNumber);
		if(alias == null)
			return null;

		return getX509CertificateChain(alias);
	}

	/**
	 * Returns null for a missing entry or the placeholder certificate. A parse failure becomes
	 * RepositoryException.
	 */
	public X509Certificate getX509Certificate(byte[] alias)
			throws RepositoryException {

		try{
			Certificate cert = getCertificate(alias);

			if(cert==null)
				return null;

			X509Certificate x509Cert = new X509Certificate(cert.getEncoded());

			// The placeholder self-signed certificate counts as no certificate
			if (x509Cert.getSubjectDN().equals(fakeName))
				return null;

			return x509Cert;
		}
		catch(CertificateException e) {
			logException(e);

			throw new RepositoryException(e.getMessage());
		}
	}

	public X509Certificate getX509Certificate(Name issuerName, BigInteger serialNumber)
		throws RepositoryException {

		byte[] alias = findAlias(issuerName,serialNumber);
		if(alias == null)
			return null;

		return getX509Certificate(alias);
	}

	/**
	 * Maps a usage code to the configured key length; only ENCRYPTION and SIGNATURE are accepted.
	 */
	int keyLengthFor(int code) throws RepositoryException {

		int keyLength;

		switch (code) {
			case ENCRYPTION: {

				keyLength = encryptionKeyLength;

				break;
			}

			case SIGNATURE: {

				keyLength = signatureKeyLength;

				break;
			}

			default:
				throw new RepositoryException
				("Invalid Keypair usage: neither SIGNATURE nor ENCRYPTION.");

		}

		return keyLength;
	}

	/**
	 * Maps a usage code to the configured key type string passed to Util.newKeyPair.
	 */
	String keyTypeFor(int code) throws RepositoryException {

		String keyType;

		switch (code) {
			case ENCRYPTION: {

				keyType = encryptionKeyType;

				break;
			}

			case SIGNATURE: {

				keyType = signatureKeyType;

				break;
			}

			default:
				throw new RepositoryException
				("Invalid Keypair usage: neither SIGNATURE nor ENCRYPTION.");

		}

		return keyType;
	}

	/**
	 * Releases the private key only if the alias's certificate passes the encryption pattern;
	 * pending entries therefore give null.
	 */
	public PrivateKey getDecryptionKey(byte[] alias)
			throws RepositoryException {

		if(getEncryptionCertificate(alias) == null)
			return null;

		return getPrivateKey(alias);
	}

	/**
	 * findAlias runs twice, once here through getEncryptionCertificate and once in getPrivateKey.
	 * Both take the first match, so they resolve to the same alias as long as the store does not
	 * change in between.
	 */
	public PrivateKey getDecryptionKey(Name issuerName, BigInteger serialNumber)
			throws RepositoryException {

		if(getEncryptionCertificate(issuerName,serialNumber) == null)
			return null;

		return getPrivateKey(issuerName,serialNumber);
	}

	public PrivateKey getSignatureKey(byte[] alias)
		throws RepositoryException{

		if(getSignatureCertificate(alias) == null)
			return null;

		return getPrivateKey(alias);
	}

	public PrivateKey getSignatureKey(Name issuerName, BigInteger serialNumber)
			throws RepositoryException {

		if(getSignatureCertificate(issuerName,serialNumber) == null)
			return null;

		return getPrivateKey(issuerName,serialNumber);
	}

	public abstract PublicKey getPublicKey(byte[] alias)
		throws RepositoryException;
	
	public abstract KeyPair getKeyPair(byte[] alias)
		throws RepositoryException;
	
	/**
	 * The private key is looked up before the certificate. Null is returned if the certificate is
	 * absent or a placeholder, or if either key is null.
	 */
	public KeyPair getKeyPair(Name issuerName, BigInteger serialNumber)
			throws RepositoryException {
		
		PrivateKey privateKey =
			getPrivateKey(issuerName,serialNumber);
		
		X509Certificate cert = getX509Certificate(
			issuerName,
			serialNumber);
		
		if(cert==null)
			return null;
		
		PublicKey publicKey = cert.getPublicKey();
		
		if(privateKey==null || publicKey==null)
			return null;
		
		return new KeyPair(publicKey,privateKey);
	}
	
	
	public PrivateKey getPrivateKey(Name issuerName, BigInteger serialNumber)
			throws RepositoryException {
		
		byte[] alias = findAlias(issuerName,serialNumber);
		
		if(alias == null) {			
			return null;
		}
		
		return getPrivateKey(alias);
	}

	/**
	 * pendingAliasFor is evaluated first, so an invalid code throws before the type and length
	 * lookups. The new pair lands under the next free pending alias.
	 */
	public KeyPair generateKeyPair(int code)
			throws RepositoryException {

		return generateKeyPair(pendingAliasFor(code),
			keyTypeFor(code), keyLengthFor(code));

	}

	/**
	 * The pair is stored at once through storePrivateKey(byte[], KeyPair), which attaches the
	 * placeholder certificate.
	 */
	public KeyPair generateKeyPair
			(byte[] alias, String keyType, int keyLength)
			throws RepositoryException {

		KeyPair keyPair = Util.newKeyPair(keyType, keyLength);

		storePrivateKey(alias, keyPair);

		return keyPair;

	}

	/**
	 * Same as generateKeyPair, but the RSA public exponent is passed in as bytes instead of using
	 * a configured key type.
	 */
	public KeyPair generateRSAKeyPair(byte[] alias, byte[] publicExponent, int keyLength) throws RepositoryException {
		KeyPair keyPair = Util.newKeyPair(publicExponent, keyLength);

		storePrivateKey(alias, keyPair);

		return keyPair;
	}

	/**
	 * Finds the stored pending entry by the public key in newChain[0]. That certificate must carry
	 * an RSA key, or the cast throws ClassCastException. The entry is then moved to a newly
	 * numbered current alias for the usage code (ENCRYPTION or SIGNATURE).
	 */
	public void updatePendingKeypair(int usage, X509Certificate[] newChain)
    throws RepositoryException {

        // Local variables
        byte[] pendingKeypairAlias 	= null;
        byte[] currentKeypairAlias	= null;

		// Finds the pending entry through the public key of the first certificate. A null or empty
		// newChain throws before any lookup.
		pendingKeypairAlias =
			findAlias((RSAPublicKey)newChain[0].getPublicKey());

		// An alias that holds only a certificate with the same key is rejected, because a private
		// key must be present to move.
		if(pendingKeypairAlias == null ||
				!isKeyEntry(pendingKeypairAlias)) {

			throw new RepositoryException
			("No private key found");
		}

        // The index is computed from the aliases present now; nothing reserves it before
        // replacePendingKeypair runs.
        currentKeypairAlias = currentAliasFor(usage);

        replacePendingKeypair(
            pendingKeypairAlias,
            currentKeypairAlias,
            newChain
        );        
    }

	/**
	 * Same lookup as the usage-code overload, but the caller chooses the target alias instead of a
	 * numbered current alias.
	 */
	public void updatePendingKeypair(byte[] alias, X509Certificate[] newChain)
    throws RepositoryException {

        // Local variables
        byte[] pendingKeypairAlias 	= null;

		pendingKeypairAlias =
			findAlias((RSAPublicKey)newChain[0].getPublicKey());

		if(pendingKeypairAlias == null ||
				!isKeyEntry(pendingKeypairAlias)) {

			throw new RepositoryException
			("No private key found");
		}
           
        replacePendingKeypair(
            pendingKeypairAlias,
            alias,
            newChain
        );        
    }
	
	/**
	 * Subclasses move the key from pendingKeypairAlias to newAlias and attach newChain.
	 */
	abstract void replacePendingKeypair(
		byte[] pendingKeypairAlias,
		byte[] newAlias,
		X509Certificate[] newChain) throws RepositoryException;

	/**
	 * The store needs a certificate chain for a private key, so a one-element chain with the
	 * placeholder self-signed certificate is built. Any failure building it is rethrown as
	 * RepositoryException with only its message.
	 */
	public void storePrivateKey(byte[] alias, KeyPair keyPair)
		throws RepositoryException {

		X509Certificate[] chain = new X509Certificate[1];
		try{
			chain[0] = createSelfSignedCertificate(
				keyPair,
				fakeName,
				null);
		}
		catch(Exception e) {
			logException(e);
			
			throw new RepositoryException(e.getMessage());
		}
			
		storePrivateKey(
			alias,
			keyPair.getPrivate(),
			chain);
	}

	/**
	 * Issuer and subject are both subjectDN. The serial is a random non-negative number below
	 * 2^100, and validity runs from now to twelve months later. The certificate is signed with the
	 * pair's own private key using SHA-1 with RSA, so a key the signer cannot use makes this
	 * throw. Extensions are copied only when ext is non-null.
	 */
	private X509Certificate createSelfSignedCertificate(
		KeyPair keyPair, Name subjectDN, X509Extensions ext) throws RepositoryException {

		X509Certificate cert = new X509Certificate();
		cert.setIssuerDN(subjectDN);
		cert.setSubjectDN(subjectDN);
		cert.setSerialNumber(new BigInteger(100, new Random()));
		GregorianCalendar notBefore = new GregorianCalendar();
		cert.setValidNotBefore(notBefore.getTime());
		// getTime was already taken for the start date, so moving the same calendar forward leaves
		// that date unchanged.
		notBefore.add(GregorianCalendar.MONTH, 12);
		cert.setValidNotAfter(notBefore.getTime());
			
		try{
			cert.setPublicKey(keyPair.getPublic());
				
			if(ext != null) {
				Enumeration extensions = ext.listExtensions();
					
				while(extensions.hasMoreElements()) {
					cert.addExtension(
						(V3Extension)extensions.nextElement());
				}
			}

			cert.sign(AlgorithmID.sha1WithRSAEncryption, keyPair.getPrivate());
		}
		catch(Exception e) {
			logException(e);
			
			throw new RepositoryException("Problems storing the generated keypair: \n\t" +
				e.getMessage());
		}
		return cert;
	}

	/**
	 * Callers cast each element to byte[], so implementations must enumerate alias byte arrays.
	 */
	public abstract Enumeration aliases()
		throws RepositoryException;

	public abstract boolean containsAlias(byte[] alias)
		throws RepositoryException;

	public abstract boolean isCertificateEntry(byte[] alias)
		throws RepositoryException;

	abstract Certificate[] getCertificateChain(byte[] alias)
		throws RepositoryException;

	public abstract void storeCertificateChain(
		byte[] alias, X509Certificate[] certificateChain)
		throws RepositoryException;

	abstract Certificate getCertificate(byte[] alias)
		throws RepositoryException;

	public abstract void storeCertificate(
		byte[] alias, X509Certificate certificate)
		throws RepositoryException;

	public abstract void deleteCertificate(byte[] alias)
		throws RepositoryException;

	public abstract PrivateKey getPrivateKey(byte[] alias)
		throws RepositoryException;

	public abstract void storePrivateKey(
		byte[] alias, PrivateKey privateKey, 
		X509Certificate[] certificateChain)
		throws RepositoryException;

	public abstract void deletePrivateKey(byte[] alias)
		throws RepositoryException;

	public abstract boolean isKeyEntry(byte[] alias)
		throws RepositoryException;

	public abstract boolean isOpened(boolean withValidation);

	public abstract void open()
		throws RepositoryException;

	public abstract void open(String password)
		throws RepositoryException;

	public abstract void close();

	public abstract void changePassword(
		String oldPassword, String newPassword)
		throws RepositoryException;

	public abstract AlgorithmID getSignatureAlgorithm();

	public abstract String toString();

	/**
	 * Static and one-way: it turns on logging for every instance, and nothing here turns it off.
	 */
	public static void setDebugMode() {

		debugMode = true;

	}

	/**
	 * Prints the stack trace only in debug mode; otherwise the exception is dropped, and callers
	 * still throw their own RepositoryException.
	 */
	void logException(Exception e) {

		if (debugMode) {
			e.printStackTrace();
		}

	}

	/**
	 * Prefixes the message with the runtime class name, so output shows the concrete subclass.
	 */
	void debugLog(String string) {

		if (debugMode) {

			System.out.println(getClass().getName() + ": " + string);

		}

	}

}
