/*
 * Wraps the IAIK trust manager behind repository-level operations: loading and saving the
 * protected store, adding certificates with trust properties, fetching CRLs, and answering trust,
 * validity and key-usage questions. No constructor throws; each records its failure in
 * errorMessage, so a caller must check getErrorMessage, because a failed wrapper is still
 * returned. Instance queries go through the TrustmanagerAPI field api, while certificate and
 * trust-record updates go through static Trustmanager and TrustStore calls. startAutoSave hands
 * the same api to a daemon TrustManagerAutoSaver, and save stores it only when it reports changes.
 */
package alvitor.repository;

import iaik.apps.trustmanager.RevocationStatus;
import iaik.apps.trustmanager.TransientTmException;
import iaik.apps.trustmanager.TrustedKeyUsage;
import iaik.apps.trustmanager.TrustmanagerAPI;
import iaik.apps.trustmanager.TrustmanagerException;
import iaik.apps.trustmanager.TrustmanagerPolicyException;
import iaik.apps.trustmanager.ValidityStatus;
import iaik.apps.trustmanager.api.TrustEnv;
import iaik.apps.trustmanager.api.Trustmanager;
import iaik.apps.trustmanager.cert.CertStore;
import iaik.apps.trustmanager.crl.CRLManager;
import iaik.apps.trustmanager.net.ReceiveCRLoverHTTP;
import iaik.apps.trustmanager.net.ReceiveCRLoverLDAP;
import iaik.apps.trustmanager.time.TrustedTime;
import iaik.apps.trustmanager.trust.PurposeProperties;
import iaik.apps.trustmanager.trust.TrustProperties;
import iaik.apps.trustmanager.trust.TrustRecord;
import iaik.apps.trustmanager.trust.TrustStore;
import iaik.apps.trustmanager.utils.Integrity;
import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class TrustManagerWrapper {

	private static final boolean DEBUG = false;
	/**
	 * Trust flags from the last getEncyptionCertificatesAndEnv call, parallel to the certificates
	 * it returned; null before the first call or when nothing matched.
	 */
	private boolean[] certificatesEnv = null;
	/**
	 * Set by a constructor when loading or initialisation failed; stays null on success.
	 */
	private String errorMessage = null;
	private String path;
	private char[] password;
	private TrustmanagerAPI api;
	/**
	 * Current background saver; replaced by startAutoSave and cleared by stopAutoSave.
	 */
	private TrustManagerAutoSaver autoSaver;

	


	public TrustManagerWrapper(String path, char[] password) {
		this.path = path;
		this.password = password;

		initTrustManager();
	}
	
	
	/**
	 * Used by makeEmptyFiles: initialises a fresh api instead of loading from path, so path and
	 * password are only stored here.
	 */
	TrustManagerWrapper(String path, char[] password, int what) {
		this.path = path;
		this.password = password;

		try {
			api = new TrustmanagerAPI();
			api.init();
		    TrustedTime.init("" , new X509Certificate());
		    Trustmanager.initCRLManager();
			
		} catch (Exception x) {
			errorMessage = x.getMessage();
		}
	}
	
	/**
	 * Initialises the environment from a directory without loading a password-protected store, so
	 * path and password stay null.
	 */
	public TrustManagerWrapper(String envDir) {
		try {
			api = new TrustmanagerAPI();
		    TrustedTime.init("" , new X509Certificate());
		    TrustEnv.initialize(envDir);
		    Trustmanager.initCRLManager();
		} catch (Exception x) {
			errorMessage = x.getMessage();
		}
	}
	

	public String getErrorMessage() {
		return errorMessage;
	}

	private void initTrustManager() {
		try {
			loadTrustManager();
		} catch (Exception exc) {
			errorMessage = exc.getMessage();
		}
	}

	/**
	 * Every load failure becomes a RepositoryException; both trust-manager exception kinds are
	 * reported as a wrong password.
	 */
	private void loadTrustManager() throws RepositoryException {

		api = new TrustmanagerAPI();

		try {
			api.load(path, password);
		} catch (IOException x) {
			throw new RepositoryException("Errore reading TrustManager Files");
		} catch (TrustmanagerPolicyException x) {
			throw new RepositoryException("Wrong Password");
		} catch (TrustmanagerException x) {
			throw new RepositoryException("Wrong Password");
		}

	}

	/**
	 * Add a certificate to the trustmanager.
	 * This method sets no trust properties.
	 */
	public void addCertificate(X509Certificate cert) throws Exception {
		if (cert == null)
			return;

		// Stores the certificate without creating or changing any trust settings.
		Trustmanager.putCertificate(cert);
	}
	
	/**
	 * Add a certificate to the trustmanager.
	 * Root CAs and CAs are trusted, other certificates are set neutral.
	 */
	public void addCertificateWithStandardPolicy(X509Certificate cert) throws Exception {
		if (cert == null)
			return;

		Trustmanager.putCertificate(cert);
		
		// The record is read only after the certificate is stored and is edited in place; the
		// changes take effect only through putTrustRecord at the end.
		TrustRecord trustRecord = TrustStore.getTrustRecord(cert);
		TrustProperties trstProps = trustRecord.getTrustProperties();

		// isRootCA is tested first, so a certificate accepted by both tests takes the root branch.
		// Roots skip revocation checks on themselves but require them for the certificates they
		// issue; plain CAs are checked both ways; end-entity certificates are checked and set
		// neutral, with no purpose properties.
		if (TrustmanagerUtils.isRootCA(cert)) {
			trstProps.setAlwaysGetLatestRevInfo(false);
			trstProps.setRevVerification(false);
			trstProps.setRevVerificationIssuedCerts(true);
			setTrustKeyUsageForCA(trustRecord);
			trstProps.setTrusted();
		}
		else if (TrustmanagerUtils.isCA(cert)) {
			trstProps.setAlwaysGetLatestRevInfo(true);
			trstProps.setRevVerification(true);
			trstProps.setRevVerificationIssuedCerts(true);
			setTrustKeyUsageForCA(trustRecord);
			trstProps.setTrusted();
		} else {
			trstProps.setAlwaysGetLatestRevInfo(true);
			trstProps.setRevVerification(true);
			trstProps.setNeutral();
		}

		Trustmanager.putTrustRecord(trustRecord);
	}

	/**
	 * Add a certificate to the trustmanager and mark it as trusted
	 * for all CA key usages, without revocation checks on itself.
	 */
	public void addFullyTrustedCertificate(X509Certificate cert) throws Exception {
		if (cert == null)
			return;

		Trustmanager.putCertificate(cert);
		
		TrustRecord trustRecord = TrustStore.getTrustRecord(cert);
		TrustProperties trstProps = trustRecord.getTrustProperties();

		// These are the root CA settings of addCertificateWithStandardPolicy, applied whether or
		// not cert is a CA.
		trstProps.setAlwaysGetLatestRevInfo(false);
		trstProps.setRevVerification(false);
		trstProps.setRevVerificationIssuedCerts(true);
		setTrustKeyUsageForCA(trustRecord);
		trstProps.setTrusted();
		
		Trustmanager.putTrustRecord(trustRecord);
	}

	
	/**
	 * Add a certificate to the trustmanager.
	 * CAs and root CAs are trusted, other certificates are set neutral.
	 * No revocation verification is done.
	 */
	public void addCertificateNoCRL(X509Certificate cert) throws Exception {
		if (cert == null)
			return;

		Trustmanager.putCertificate(cert);
		
		TrustRecord trustRecord = TrustStore.getTrustRecord(cert);
		TrustProperties trstProps = trustRecord.getTrustProperties();

		// Revocation checks on the certificate itself are turned off in both branches; for CAs,
		// checks on the certificates they issue are turned off as well.
		trstProps.setAlwaysGetLatestRevInfo(false);
		trstProps.setRevVerification(false);
		
		if (TrustmanagerUtils.isCA(cert) || TrustmanagerUtils.isRootCA(cert)) {
			trstProps.setRevVerificationIssuedCerts(false);
			setTrustKeyUsageForCA(trustRecord);
			trstProps.setTrusted();
		} else {
			trstProps.setNeutral();
		}

		Trustmanager.putTrustRecord(trustRecord);
	}

	/**
	 * Sets fourteen purposes, from digital signature through CRL signing, on a new
	 * PurposeProperties and replaces the record's purposes with it; nothing is stored until the
	 * caller passes the record to Trustmanager.putTrustRecord.
	 */
	public void setTrustKeyUsageForCA(TrustRecord trustRecord) {
		PurposeProperties purpProps = new PurposeProperties();

		purpProps.setDigitalSignature();
		purpProps.setNonRepudiation();
		purpProps.setEMailProtection();
		purpProps.setKeyEncipherment();
		purpProps.setDataEncipherment();
		purpProps.setKeyAgreement();
		purpProps.setEncipherOnly();
		purpProps.setDecipherOnly();
		purpProps.setCodeSigning();
		purpProps.setWebServerAuthen();
		purpProps.setTimeStamping();
		purpProps.setWebClientAuthen();
		purpProps.setKeyCertSign();
		purpProps.setCRLSign();

		trustRecord.setPurposeProperties(purpProps);
	}

	public void addCertificates(X509Certificate[] certList)
			throws RepositoryException {
		if (certList == null)
			return;

		// Null entries are skipped by addCertificate. The first failure stops the loop, and
		// certificates added before it stay stored; the message carries the zero-based index, so a
		// failure on the third entry reports 2.
		for (int i = 0; i < certList.length; i++) {
			try {
				addCertificate(certList[i]);
			} catch (Exception exc) {
				throw new RepositoryException(
						"errore nell'inserimento del "
								+ i + " certificato");
			}
		}

	}

	public void downloadCrlOverHttp(String CRLurl) throws RepositoryException {
		try {
			// The loop polls done() every 200 ms, printing progress, and blocks the calling thread
			// until the download reports finished.
			ReceiveCRLoverHTTP crlDown = new ReceiveCRLoverHTTP(CRLurl);
			crlDown.go();
			while (!crlDown.done()) {
				System.out.println(crlDown.getMessage());
				System.out.println(crlDown.getLengthOfTask());
				System.out.println(crlDown.getCurrent());
				java.lang.Thread.sleep(200);
			}
			X509CRL newCrl = crlDown.getCRL();
			// A null CRL means failure. The exception thrown here is also caught below, so callers
			// receive only the generic message; the details go to standard output.
			if (newCrl == null) {
				System.out.println(crlDown.getMalformedURLExceptionMessage());
				System.out.println(crlDown.getCRLExceptionMessage());
				throw new RepositoryException("CRL download error!"
						+ crlDown.getMalformedURLExceptionMessage() + " "
						+ crlDown.getCRLExceptionMessage());
			}
			// The download URL is recorded as the CRL's distribution point.
			addCRL(newCrl, CRLurl);
		} catch (Exception exc) {
			System.out
					.println("CRL download error!".concat(String.valueOf(exc)));
			throw new RepositoryException("CRL download error!");

		}
	}

	public void downloadCrlOverLdap(String CRLurl, String ldapBase)
			throws RepositoryException {
		try {
			// Same flow as downloadCrlOverHttp, with the LDAP base passed to the receiver; a null
			// CRL again ends in the generic message thrown by the catch.
			ReceiveCRLoverLDAP crlDown = new ReceiveCRLoverLDAP(CRLurl, ldapBase);
			crlDown.go();
			while (!crlDown.done()) {
				System.out.println("Wait");
				java.lang.Thread.sleep(200);
			}
			X509CRL newCrl = crlDown.getCRL();
			if (newCrl == null) {
				System.out.println(crlDown.getErrorMessage());
				throw new RepositoryException("CRL download error!"
						+ crlDown.getErrorMessage());
			}
			addCRL(newCrl, CRLurl);
		} catch (Exception exc) {
			System.out
					.println("CRL download error!".concat(String.valueOf(exc)));
			throw new RepositoryException("CRL download error!");

		}
	}

	public void addCRL(X509CRL crl, String distrPoint)
			throws RepositoryException {
		// A null CRL is ignored; an I/O error is logged and thrown, as the CRL was not stored.
		if (crl == null) {
			return;
		}
		try {
			api.putCRL(crl, distrPoint);
		} catch (IOException exc) {
			logError(exc);
			throw new RepositoryException(exc.getMessage());
		}
	}

	public X509Certificate[] getCertificates(String email) {
		try {
			// Transient failures are logged and yield null rather than an exception.
			return (api.getCertificates(email));
		} catch (TransientTmException exc) {
			logError(exc);
			return null;
		}
	}

	public X509Certificate[] getCertificates(Name subject) {
		try {
			return (api.getCertificates(subject));
		} catch (TransientTmException exc) {
			logError(exc);
			return null;
		}
	}

	/**
	 * Returns the encryption certificates and stores their trust flags,
	 * available afterwards through getCertificatesEnv().
	 */
	public X509Certificate[] getEncyptionCertificatesAndEnv()
			throws RepositoryException {
		// Keeps non-CA certificates that have a key usage extension with key or data encipherment
		// set. v and vOut grow together, so env[i] is the trust flag of result[i]; e.g. if two of
		// five stored certificates qualify and only the second is trusted, result has two entries
		// and certificatesEnv becomes {false, true}.
		X509Certificate[] result = null;
		X509Certificate temp;
		Vector v = new Vector();
		Vector vOut = new Vector();
		try {
			Enumeration e = api.getCertificates().elements();
			while (e.hasMoreElements()) {
			    temp = (X509Certificate) e.nextElement();
			    if ((!TrustmanagerUtils.isRootCA(temp)) && (!TrustmanagerUtils.isCA(temp))) {
				boolean[] usage = temp.getKeyUsage();
				if (usage != null) {
				    // The RepositoryConstants values index the boolean array returned by
				    // getKeyUsage.
				    if (usage[RepositoryConstants.KEYENCIPHERMENT] || usage[RepositoryConstants.DATAENCIPHERMENT]) {
					v.addElement(temp);
					if (api.isTrusted(temp)) {
						System.out.println("env=true");
					    vOut.addElement(new Boolean(true));
					} else
					    vOut.addElement(new Boolean(false));
				    }
				}
			    }
			}
		} catch (TransientTmException exc) {
			System.out.println("Exception: "
					+ exc.getMessage());
			// Throwing here leaves certificatesEnv with its value from the previous call.
			throw new RepositoryException(exc.getMessage());
		}
		result = new X509Certificate[v.size()];
		v.copyInto(result);
		System.out.println("vE.size()=".concat(String.valueOf(vOut.size())));
		// When nothing matches, result is an empty array but certificatesEnv is set to null.
		if ((vOut != null) && (vOut.size() != 0)) {
			System.out.println("vE.facci9o");
			boolean[] env = new boolean[vOut.size()];
			for (int i = 0; i < vOut.size(); i++) {
				env[i] = ((Boolean) vOut.elementAt(i)).booleanValue();
				System.out.println("vE" + i + "=" + env[i]);
			}
				certificatesEnv = env;
		} else
			certificatesEnv = null;

		return result;
	}

	public boolean[] getCertificatesEnv(){
		return certificatesEnv;
	}
	
	/**
	 * Returns the encryption certificates without their trust flags.
	 */
	public X509Certificate[] getEncyptionCertificates() throws RepositoryException {
		// Applies the same filter as getEncyptionCertificatesAndEnv but leaves certificatesEnv
		// untouched.
		X509Certificate[] result = null;
		X509Certificate temp;
		Vector v = new Vector();
		try {
			Enumeration e = api.getCertificates().elements();
			while (e.hasMoreElements()) {
				temp = (X509Certificate) e.nextElement();
				if ((!TrustmanagerUtils.isRootCA(temp))
						&& (!TrustmanagerUtils.isCA(temp))) {
					boolean[] usage = temp.getKeyUsage();
					if (usage != null) {
						if (usage[RepositoryConstants.KEYENCIPHERMENT]
								|| usage[RepositoryConstants.DATAENCIPHERMENT])
							v.addElement(temp);
					}
				}
			}
		} catch (TransientTmException exc) {
			System.out.println("Exception: "
					+ exc.getMessage());
			throw new RepositoryException(exc.getMessage());
		}
		result = new X509Certificate[v.size()];
		v.copyInto(result);
		return result;
	}
	
	/**
	 * Recomputes the flags in a fresh pass over the store, so they pair with
	 * getEncyptionCertificates only if the store does not change between the two calls.
	 */
	public boolean[] getEncyptionCertificatesEnv() throws RepositoryException {
		X509Certificate temp;
		Vector vOut = new Vector();
		try {
			Enumeration e = api.getCertificates().elements();
			while (e.hasMoreElements()) {
			    // CA and root CA certificates are skipped, as in getEncyptionCertificates, so that
			    // the flags pair with its certificates; returns null when nothing matches.
			    temp = (X509Certificate) e.nextElement();
				boolean[] usage = temp.getKeyUsage();
				if (usage != null && !TrustmanagerUtils.isRootCA(temp) && !TrustmanagerUtils.isCA(temp)) {
					if (usage[RepositoryConstants.KEYENCIPHERMENT] || usage[RepositoryConstants.DATAENCIPHERMENT]) {
						if (api.isTrusted(temp)) 
							vOut.addElement(new Boolean(true));
						else
							vOut.addElement(new Boolean(false));
					}
				}
			}
		} catch (TransientTmException exc) {
			throw new RepositoryException(exc.getMessage());
		}


		if ((vOut != null) && (vOut.size() != 0)) {
			boolean[] env = new boolean[vOut.size()];
			for (int i = 0; i < vOut.size(); i++) 
				env[i] = ((Boolean) vOut.elementAt(i)).booleanValue();
			return env;
		} else
			return null;
		
	}

	public X509Certificate[] getCertificateChain(X509Certificate cert)
			throws RepositoryException {
		// Null input returns null; transient failures become RepositoryException, unlike the
		// certificate lookups above, which return null.
		if (cert == null)
			return null;

		try {
			return (api.getCertificateChain(cert));
		} catch (TransientTmException exc) {
			throw new RepositoryException(exc.getMessage());
		}

	}

	private void logError(Throwable exc) {
		System.err.println("TrustManager exception:");
		exc.printStackTrace(System.err);
	}

	
	/**
	 * Any exception, not only transient ones, is logged and reported as untrusted.
	 */
	public boolean isTrustedCert(X509Certificate cert) {
		try {
			if (cert == null)
				return false;

			if (!api.isTrusted(cert)) 
				return false;

			return true; 
		} catch (Exception exc) {
			logError(exc);
			return false;
		}
	}

	
	public boolean isTrust(X509Certificate cert) {
		try {
			if (cert == null)
				return false;

			// Only statuses 1 and 3 from getTrustStatus count as trusted; any other status, null
			// input or exception gives false.
			int trustness = Trustmanager.getTrustStatus(cert);
			if (trustness == 3 || trustness == 1)
				return true;
			else
				return false;
		} catch (Exception exc) {
			logError(exc);
			return false;
		}
	}
	
	
	public boolean isValidCert(X509Certificate cert) {
		try {
			if (cert == null)
				return false;

			// The certificate passes only if its validity status is VALID or EXPIRING_SOON and its
			// revocation status is 1 or 2; both checks receive null as the second argument, and
			// any exception yields false.
			int status = api.getValidityStatus(cert,null);
			if (status != ValidityStatus.VALID
					&& status != ValidityStatus.EXPIRING_SOON)
				return false;

			RevocationStatus revStatus = api.getRevocationStatus(cert,null);
			int revstatus = revStatus.status;
			
			if (revstatus != 1 && revstatus != 2)
				return false;
			
			return true;
		} catch (Exception exc) {
			logError(exc);
			return false;
		}
	}

	/**
	 * Null input and any exception both return null, so a null result does not tell them apart.
	 */
	public RevocationStatus getRevocationStatus(X509Certificate x) {
		try {
			if (x == null)
				return null;
			
			return api.getRevocationStatus(x, null);
			
		} catch (Exception exc) {
			logError(exc);
			return null;
		}
	}

	/**
	 * isValidCert runs only when isTrustedCert returns true; each check catches and logs its own
	 * exceptions.
	 */
	public boolean isValidTrustedCert(X509Certificate cert) {
		if (isTrustedCert(cert) && isValidCert(cert))
			return true;
		return false;
	}

	private TrustedKeyUsage trustedKeyUsageOf(X509Certificate cert) {
		try {
			if (cert == null)
				return null;

			return api.getTrustedKeyUsage(cert);
		} catch (TransientTmException exc) {
			logError(exc);
			return null;
		}
	}

	/**
	 * Judged by the trust manager's trusted key usage, not the certificate's own key-usage bits;
	 * either digital signature or non-repudiation is enough, and a null usage gives false.
	 */
	public boolean isSignatureCert(X509Certificate cert) {
		TrustedKeyUsage tku = trustedKeyUsageOf(cert);
		if (tku == null)
			return false;

		if (!tku.digitalSignature && !tku.nonRepudiation)
			return false;

		return true;
	}

	public boolean isEncryptionCert(X509Certificate cert) {
		TrustedKeyUsage tku = trustedKeyUsageOf(cert);
		if (tku == null)
			return false;

		// A null usage from a null certificate or a transient error has already returned false.
		return tku.encipherment;
	}

	/**
	 * Any previous saver is told to stop first. The thread is a daemon, so it does not keep the
	 * JVM alive; a stopped saver finds the flag cleared when it next wakes, up to a minute later,
	 * and exits without storing.
	 */
	public void startAutoSave() {
		stopAutoSave();
		autoSaver = new TrustManagerAutoSaver(api);
		Thread autoSaverThread = new Thread(autoSaver);
		autoSaverThread.setDaemon(true);
		autoSaverThread.start();
	}
	
	public void stopAutoSave() {
		if (autoSaver != null) {
			autoSaver.setRunning(false);
			autoSaver = null;
		}
	}

	/**
	 * Writes only when api exists and reports changes; otherwise the call does nothing.
	 */
	public void save() throws RepositoryException {
		if ((api != null)  && (api.isModified())) {
		  try {
			api.store();
		  } catch (IOException exc) {
			System.err.println("WARNING: Error saving trustmanager:");
			exc.printStackTrace(System.err);
			throw new RepositoryException("Error saving trustmanager");
		  }
		}
	}


	
	/**
	 * Builds a new empty store set under path: sets the integrity password, initialises the
	 * environment, constructs the stores and the manager, writes them, then returns a wrapper from
	 * the package constructor. Any failure prints a stack trace and returns null.
	 */
	public static TrustManagerWrapper makeEmptyFiles(String path, char[] password){
		try{ 
			Integrity.setPassword( password );
			TrustEnv.initialize( path );
			new CertStore();
			new TrustStore();
			new CRLManager();
			new Trustmanager(); 
			Trustmanager.store();
		    return new TrustManagerWrapper(path, password, 0);
		} catch (Exception exc){
			exc.printStackTrace();
			return null;
		}
	}


	/**
	 * Vecchia password, Nuova password
	 **/
	public void changePassword (String vP, String nP) throws RepositoryException {

		try {
			// Static call, so it does not go through this wrapper's api; this instance's password
			// field keeps the old value. A null argument fails inside the try and is reported as
			// RepositoryException like any other error.
			TrustmanagerAPI.changePassword(vP.toCharArray(), nP.toCharArray());
		} catch (Exception exc) {
			throw new RepositoryException(("Errore nella modifica della password: "
					+ exc));
		}
	}


}
