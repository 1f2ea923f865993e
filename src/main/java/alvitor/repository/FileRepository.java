package alvitor.repository;

import alvitor.CTException;
import alvitor.util.Util;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A FileRepository is a Repository that use an File as secure storage
 * provider.A UserRepository in the FileRepository manage an entity using a
 * single pair of Key and X509Certificate.
 * 
 * The security of FileRepository use IAIKKeyStore provider of IAIK JCE.
 * Pease be sure to create an working env. before attemption to use
 * FileRepository.
 */

public class FileRepository extends Repository {
    private volatile KeyStore keyStore = null;

    private String fileName = null;

    private volatile String password = null;

    private boolean readOnly = true;

    /**
     * Initialize a FileRepository on the file fileName
     */
    public FileRepository(InputStream properties, String fileName) throws RepositoryException {
        super(properties);
        this.fileName = fileName;
    }

    /**
     * Initialize a FileRepository on the file fileName
     */
    public FileRepository(RepositoryProperties properties, String fileName) throws RepositoryException {
        super(properties);
        this.fileName = fileName;
    }

    /**
     * Return an enumeration of aliases manegend by this FileRepository
     * 
     * @return vectorOfAliases the enumerations of aliases
     */
    public Enumeration aliases() throws RepositoryException {
        try {
            Enumeration enum_alias = keyStore.aliases();
            Vector out = new Vector();

            while (enum_alias.hasMoreElements()) {
                out.addElement(((String) enum_alias.nextElement()).getBytes());
            }

            return out.elements();
        } catch (KeyStoreException kse) {
            logException(kse);
            throw new RepositoryException(kse.getMessage());
        }
    }

    /**
     * Return true if the alias is in the FileRepository
     * 
     * @param alias type of the certificate
     * @return containsAlias the result of serch
     */
    public boolean containsAlias(byte[] alias) throws RepositoryException {
        try {
            return keyStore.containsAlias(new String(alias));
        } catch (KeyStoreException kse) {
            logException(kse);
            throw new RepositoryException(kse.getMessage());
        }
    }

    /**
     * Store the private key in the repository
     * 
     * @param alias id of the entity
     * @param privateKey RSA private key of the entity
     * @param certificate of the entity
     */
    public void storePrivateKey(byte[] alias, PrivateKey privateKey, X509Certificate[] cert) throws RepositoryException {
        if (readOnly) {
            throw new RepositoryException("It is a Read Only Repository");
        }
        try {
            keyStore.setKeyEntry(new String(alias), privateKey, password.toCharArray(), cert);
        } catch (KeyStoreException kse) {
            logException(kse);
            throw new RepositoryException(kse.getMessage());
        }
        save();
    }

    /**
     * Store the certificate in the repository
     * 
     * @param alias type of the certificate
     * @param certificate of the entity
     */
    public void storeCertificate(byte[] alias, X509Certificate cert) throws RepositoryException {
        if (readOnly) {
            throw new RepositoryException("It is a Read Only Repository");
        }
        try {
            keyStore.setCertificateEntry(new String(alias), cert);
        } catch (KeyStoreException kse) {
            logException(kse);
            throw new RepositoryException(kse.getMessage());
        }
        save();
    }

    /**
     * Get the certificate in the repository
     * 
     * @param alias type of the certificate
     * @return certificate of the entity
     */
    public Certificate getCertificate(byte[] alias) throws RepositoryException {
        try {
            return keyStore.getCertificate(new String(alias));
        } catch (KeyStoreException kse) {
            logException(kse);
            throw new RepositoryException(kse.getMessage());
        }
    }

    private X509Certificate findCertificate(byte[] alias) {
        try {
            Certificate cert;
            if ((cert = getCertificate(alias)) == null) {
                return null;
            }
            return new X509Certificate(cert.getEncoded());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the certificate's list in the repository
     * 
     * @param alias type of the certificate
     * @return certificates list of the entity
     */
    public Certificate[] getCertificateChain(byte[] alias) throws RepositoryException {
        try {
            return keyStore.getCertificateChain(new String(alias));
        } catch (KeyStoreException kse) {
            logException(kse);
            throw new RepositoryException(kse.getMessage());
        }
    }

    /**
     * Add the certficate's list in the repository
     * 
     * @param alias type of the certificate
     * @param certificates list of the entity
     */
    public void storeCertificateChain(byte[] alias, X509Certificate[] cert) throws RepositoryException {
        if (readOnly) {
            throw new RepositoryException("It is a Read Only Repository");
        }

        // Alignment of certificates
        X509Certificate[] align_cert = null;
        try {
            align_cert = Util.sortCertificateChain(cert);
        } catch (CTException cte) {
            throw new RepositoryException("Error sorting certificate chain");
        }

        try {
            // Check Public key
            if (keyStore.getCertificate(new String(alias)) == null) {
                throw new RepositoryException("Alias not found: " + new String(alias));
            }
            RSAPublicKey certPuK = (RSAPublicKey) keyStore.getCertificate(new String(alias)).getPublicKey();
            RSAPublicKey alignPuK = (RSAPublicKey) align_cert[0].getPublicKey();
            if (!certPuK.equals(alignPuK)) {
                throw new RepositoryException("Certificate chain not match Private key");
            }

            Key key = keyStore.getKey(new String(alias), password.toCharArray());
            keyStore.deleteEntry(new String(alias));

            keyStore.setKeyEntry(new String(alias), key, password.toCharArray(), align_cert);
        } catch (KeyStoreException kse) {
            throw new RepositoryException("Error updating repository");
        } catch (java.security.UnrecoverableKeyException ukey) {
            throw new RepositoryException("Error updating repository");
        } catch (java.security.NoSuchAlgorithmException nsa) {
            throw new RepositoryException("Error updating repository");
        }

        save();
    }

    /**
     * Get the RSA private key in the repository
     * 
     * @param alias type of the key
     * @return privateKey the RSA private key of the entity
     */
    public PrivateKey getPrivateKey(byte[] alias) throws RepositoryException {
        if (readOnly) {
            throw new RepositoryException("Can't access to private information (Read Only mode).");
        }
        try {
            return (PrivateKey) keyStore.getKey(new String(alias), password.toCharArray());
        } catch (UnrecoverableKeyException uke) {
            logException(uke);
            throw new RepositoryException("Can't get private key. " + uke.getMessage());
        } catch (NoSuchAlgorithmException nsae) {
            logException(nsae);
            throw new RepositoryException("Can't get private key. " + nsae.getMessage());
        } catch (KeyStoreException kse) {
            logException(kse);
            throw new RepositoryException("Can't get private key. " + kse.getMessage());
        }
    }

    /**
     * Get the RSA public key in the repository
     * 
     * @param alias type of the key
     * @return publieKey the RSA public key of the entity
     */
    public PublicKey getPublicKey(byte[] alias) throws RepositoryException {
        try {
            Certificate cert;
            if ((cert = keyStore.getCertificate(new String(alias))) == null) {
                return null;
            }
            return cert.getPublicKey();
        } catch (Exception e) {
            logException(e);
            throw new RepositoryException(e.getMessage());
        }
    }

    /**
     * Return true if to the alias correspond an entity with a private key
     * 
     * @param alias id of the entity
     * @return isKEyEntry the result of test
     */
    public boolean isKeyEntry(byte[] alias) throws RepositoryException {
        try {
            return keyStore.isKeyEntry(new String(alias));
        } catch (KeyStoreException kse) {
            logException(kse);
            throw new RepositoryException(kse.getMessage());
        }
    }

    /**
     * Return true if to the alias correspond an entity with a certificate
     * 
     * @param alias id of the entity
     * @return isCertificateEntry the result of test
     */
    public boolean isCertificateEntry(byte[] alias) throws RepositoryException {
        try {
            return keyStore.isCertificateEntry(new String(alias));
        } catch (KeyStoreException kse) {
            logException(kse);
            throw new RepositoryException(kse.getMessage());
        }
    }

    public KeyPair getKeyPair(byte[] alias) throws RepositoryException {
        PrivateKey privateKey = getPrivateKey(alias);
        PublicKey publicKey = getPublicKey(alias);
        if (privateKey == null || publicKey == null) {
            return null;
        }
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Delete the private key and certificate in tha alias entity
     * 
     * @param alias type of the certificate to deleted
     */
    public void deletePrivateKey(byte[] alias) throws RepositoryException {
        if (readOnly) {
            throw new RepositoryException("It is a Read Only Repository");
        }
        try {
            keyStore.deleteEntry(new String(alias));
        } catch (KeyStoreException kse) {
            logException(kse);
            throw new RepositoryException(kse.getMessage());
        }
        save();
    }

    /**
     * Delete the entity with alias
     * 
     * @param alias id of the entity
     */
    public void deleteCertificate(byte[] alias) throws RepositoryException {
        if (readOnly) {
            throw new RepositoryException("It is a Read Only Repository");
        }
        try {
            if (!isCertificateEntry(alias)) {
                throw new RepositoryException("No single certificate found");
            }
            keyStore.deleteEntry(new String(alias));
        } catch (KeyStoreException kse) {
            logException(kse);
            throw new RepositoryException(kse.getMessage());
        }
        save();
    }

    /**
     * Change the password for repository
     */
    public void changePassword(String oldPassword, String newPassword) throws RepositoryException {
        if (keyStore == null) {
            open(oldPassword);
        }
        if (!oldPassword.equals(password)) {
            throw new RepositoryException("Wrong password");
        }

        this.password = newPassword;
        try {
            Enumeration store_aliases = keyStore.aliases();
            while (store_aliases.hasMoreElements()) {
                byte[] alias = ((String) store_aliases.nextElement()).getBytes();

                if (keyStore.isKeyEntry(new String(alias))) {
                    // Extract private key and certificate chain
                    Key key = keyStore.getKey(new String(alias), oldPassword.toCharArray());
                    Certificate[] cert = keyStore.getCertificateChain(new String(alias));
                    keyStore.deleteEntry(new String(alias));

                    // Store the entry again under the new password
                    keyStore.setKeyEntry(new String(alias), key, newPassword.toCharArray(), cert);
                }
            }
        } catch (KeyStoreException kse) {
            logException(kse);
            throw new RepositoryException("Error chainging password");
        } catch (UnrecoverableKeyException uke) {
            logException(uke);
            throw new RepositoryException("Error chainging password");
        } catch (NoSuchAlgorithmException nsa) {
            logException(nsa);
            throw new RepositoryException("Error chainging password");
        }
        save();
    }

    void replacePendingKeypair(byte[] pendingAlias, byte[] newAlias, X509Certificate[] chain) throws RepositoryException {
        if (readOnly) {
            throw new RepositoryException("Read Only repository can't be saved");
        }
        // Alignment of certificates
        X509Certificate[] align_cert = null;
        try {
            align_cert = Util.sortCertificateChain(chain);
        } catch (CTException cte) {
            logException(cte);
            throw new RepositoryException("Error sorting certificate chain");
        }
        // Find the certificate in store
        X509Certificate cert = findCertificate(pendingAlias);
        if (cert == null) {
            throw new RepositoryException("Pending alias not found: " + new String(pendingAlias));
        }
        if (!cert.getSubjectDN().equals(Repository.fakeName)) {
            throw new RepositoryException("Certificate already present, SN: " + cert.getSerialNumber());
        }
        // Check Public key
        RSAPublicKey certPuK = (RSAPublicKey) cert.getPublicKey();
        RSAPublicKey alignPuK = (RSAPublicKey) align_cert[0].getPublicKey();
        if (!certPuK.equals(alignPuK)) {
            throw new RepositoryException("Certificate chain don't match Private key");
        }
        // Extract Key
        try {
            PrivateKey key = (PrivateKey) keyStore.getKey(new String(pendingAlias), password.toCharArray());
            keyStore.deleteEntry(new String(pendingAlias));

            keyStore.setKeyEntry(new String(newAlias), key, password.toCharArray(), align_cert);
        } catch (Exception e) {
            logException(e);
            throw new RepositoryException("Error updating key and certificate");
        }

        save();
    }

    /**
     * Open the Repository without create a new file if inexistent.
     */
    public void open(String password) throws RepositoryException {
        if (password == null || password.equals("")) {
            throw new RepositoryException("Null password not allowed.");
        }

        BufferedInputStream bis = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("IAIKKeyStore", "IAIK");
            if (isNonEmptyFile(fileName)) {
                bis = new BufferedInputStream(new FileInputStream(fileName));
                keyStore.load(bis, password.toCharArray());
            } else {
                keyStore.load(null, null);
            }

            this.keyStore = keyStore;
            this.password = password;
            this.readOnly = false;
        } catch (KeyStoreException kse) {
            throw new RepositoryException("IAIK keystore provider not found.");
        } catch (NoSuchProviderException nspe) {
            throw new RepositoryException("IAIK keystore provider not found.");
        } catch (NoSuchAlgorithmException nse) {
            throw new RepositoryException("Algorithm unknown ");
        } catch (CertificateException ce) {
            throw new RepositoryException("Certificate Exception ...");
        } catch (FileNotFoundException fnf) {
            throw new RepositoryException("File " + fileName + " not found.");
        } catch (IOException ioe) {
            throw new RepositoryException("IO Exception: " + ioe);
        } finally {
            try {
                bis.close();
            } catch (Throwable t) {
            }
        }
    }

    public boolean isOpened(boolean check_password) {
        if (keyStore == null) {
            return false;
        }
        if (check_password) {
            if (password != null) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Open the Repository and no password is need.
     */
    public void open() throws RepositoryException {
        BufferedInputStream bis = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("IAIKKeyStore", "IAIK");
            if (isNonEmptyFile(fileName)) {
                bis = new BufferedInputStream(new FileInputStream(fileName));
                keyStore.load(bis, null);
            } else {
                keyStore.load(null, null);
            }
            this.keyStore = keyStore;
        } catch (KeyStoreException kse) {
            throw new RepositoryException("IAIK keystore provider not found.");
        } catch (NoSuchProviderException nspe) {
            throw new RepositoryException("IAIK keystore provider not found.");
        } catch (NoSuchAlgorithmException nse) {
            throw new RepositoryException("Algorithm unknown ");
        } catch (CertificateException ce) {
            throw new RepositoryException("Certificate Exception ...");
        } catch (FileNotFoundException fnf) {
            throw new RepositoryException("File " + fileName + " not found.");
        } catch (IOException ioe) {
            throw new RepositoryException("IO Exception: " + ioe);
        } finally {
            try {
                bis.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Close the Repository. Nothing is saved here.
     */
    public void close() {
    }

    /**
     * Get the signature algoritm of the repository
     */
    public AlgorithmID getSignatureAlgorithm() {
        return AlgorithmID.sha256WithRSAEncryption;
    }

    /**
     * Create an human readable description of the contents of the Repository
     * 
     * @return the description
     */
    public String toString() {
        String out = "UserRepository: ";

        X509Certificate[] certificates;
        try {
            Enumeration enum_alias = aliases();
            if (!enum_alias.hasMoreElements()) {
                out = out + " (empty) ";
            }

            while (enum_alias.hasMoreElements()) {
                byte[] alias = (byte[]) enum_alias.nextElement();

                if (isKeyEntry(alias)) {
                    try {
                        PrivateKey key = getPrivateKey(alias);
                        out = out + "\n" + (new String(alias)) + " private key: algorithm " + key.getAlgorithm();
                    } catch (RepositoryException re) {
                    }
                    ;

                    if ((certificates = getX509CertificateChain(alias)) != null) {
                        for (int i = 0; i < certificates.length; i++) {
                            out = out + "\n certificate: " + certificates[i].getSubjectDN() + " SN: " + certificates[i].getSerialNumber();
                        }
                    }
                } else if (isCertificateEntry(alias)) {
                    X509Certificate cert = (X509Certificate) getCertificate(alias);
                    out = out + "\n" + (new String(alias)) + " certificate: " + cert.getSubjectDN() + " SN: " + cert.getSerialNumber();
                }
            }
        } catch (Exception e) {
            out = "Error: " + e.getMessage();
        }
        return out;
    }

    /**
     * Save the FileRepository with the new password selected
     */
    public void saveAs(String fileName, String newPassword) throws RepositoryException {
        if (newPassword == null) {
            throw new RepositoryException("Null password not allowed.");
        }
        if (fileName == null) {
            throw new RepositoryException("Missing file name!");
        }
        if (keyStore == null) {
            throw new RepositoryException("Missing key store!");
        }

        File file;
        if ((file = new File(fileName)).exists()) {
            throw new RepositoryException("File " + fileName + " exists!");
        }
        try {
            // The keys of the copy are protected by the new password too
            KeyStore copy = KeyStore.getInstance("IAIKKeyStore", "IAIK");
            copy.load(null, null);
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    copy.setKeyEntry(alias, keyStore.getKey(alias, password.toCharArray()), newPassword.toCharArray(), keyStore.getCertificateChain(alias));
                } else {
                    copy.setCertificateEntry(alias, keyStore.getCertificate(alias));
                }
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                copy.store(fos, newPassword.toCharArray());
            }
        } catch (Exception e) {
            throw new RepositoryException("Error saving repository " + fileName);
        }
    }

    private void save() throws RepositoryException {
        if (readOnly) {
            throw new RepositoryException("Read Only repository can't be saved");
        }
        if (fileName == null) {
            throw new RepositoryException("Missing file name!");
        }
        if (keyStore == null) {
            throw new RepositoryException("Missing key store!");
        }

        File file;
        if (!(file = new File(fileName)).exists()) {
            throw new RepositoryException("File " + fileName + " missing!");
        }
        try {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                keyStore.store(fos, password.toCharArray());
            }
        } catch (Exception e) {
            throw new RepositoryException("Error saving repository " + fileName);
        }
    }

    /**
     * Create an empty Secure Repository in a new file
     */
    public void openNew(String newPassword) throws RepositoryException {
        if (newPassword == null || newPassword.equals("")) {
            throw new RepositoryException("Null password not allowed.");
        }
        // If file not exist creen it.
        File file;
        if ((file = new File(fileName)).exists()) {
            throw new RepositoryException("File olready exist: " + fileName);
        }
        try {
            keyStore = KeyStore.getInstance("IAIKKeyStore", "IAIK");
            keyStore.load(null, null);
            this.password = newPassword;
            this.readOnly = false;

            FileOutputStream fos = new FileOutputStream(file);
            fos.close();
        } catch (Exception e) {
            throw new RepositoryException(e.getMessage());
        }
    }

    private boolean isNonEmptyFile(String fileName) {
        try {
            File file;
            if ((file = new File(fileName)).exists()) {
                if (file.length() != 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Get file name of the repository
     * 
     * @return fileName file name of the repository
     */
    public String getFileName() {
        return fileName;
    }
}
