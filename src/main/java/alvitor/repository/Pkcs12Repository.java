package alvitor.repository;

import alvitor.CTException;
import alvitor.util.Util;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Ermöglicht das Speichern eines PrivateKey Objektes in einem PKCS#12-Repository.
 <br>
 Diese Klasse stellt Methoden zur Verfügung, um auf ein PKCS#12-
 Repository zugreifen zu können. Ein PKCS#12-Repository enthält ei-
 ne einzelne PrivateKey und eine Liste von korrespondierenden Zertifikaten.
 <br><br>
 Pkcs12Repository ist nicht "thread-safe".
 <br><br><B>Implementiert:</B> <br><a href="Repository.html" TARGET=display>Repository</a> -> Pkcs12Repository
 */

public class Pkcs12Repository extends Repository {

    private String fileName;
    private PKCS12 pkcs12;
    private String password = null;
    private KeyBag keyBag;
    private CertificateBag[] certificateBags;

  /**
   * Legt eine neue Instanz der Klasse an.
   * @param repProperties RepositoryProperties.
   * @param fileName der Name des Repositories (mit kompletten Pfad)
   * @see Repository
   */

  public Pkcs12Repository(InputStream repProperties, String fileName) throws RepositoryException {
     super(repProperties);
     this.fileName = fileName;
  }

  /**
   * Legt eine neue Instanz der Klasse an.
   * @param repositoryProperties RepositoryProperties.
   * @param fileName der Name des Repositories (mit kompletten Pfad)
   * @see Repository
   */

  public Pkcs12Repository(RepositoryProperties repositoryProperties, String fileName)
                              throws RepositoryException {
     super(repositoryProperties);
     this.fileName = fileName;
  }

  /**
   * Liefert alle IDs, die privaten Schlüssel zugeordnet sind.
   * @return Enumeration Liste der IDs
   */

  public Enumeration aliases() throws RepositoryException {
     Vector tmp = new Vector();

     if(keyBag != null) {
         tmp.addElement(keyBag.getLocalKeyID());
     }

     return tmp.elements();
  }

  /**
   * Stellt fest, ob ein privater Schlüssel mit der ID aliasName vorhanden ist.
   * @param aliasName ID des privaten Schlüssels
   * @return boolean wahr, wenn ein privater Schlüssel mit der ID aliasName im
   *        Repository vorhanden ist
   */

  public boolean containsAlias(byte[] aliasName) throws RepositoryException {
        try {
            // LocalKeyID ist in Zertifikat und KeyBag gleich
            if (keyBag != null && (new Alias(aliasName).equals(certificateBags[0].getLocalKeyID()) ||
                new Alias(aliasName).equals(keyBag.getLocalKeyID())))
                return true;
            else
                return false;
      }
      catch (Exception e) {
         logException(e);
         throw new RepositoryException(e.getMessage());
      }
  }

  /**
  * n/a
  * @return boolean immer false
  */

  public boolean isCertificateEntry(byte[] aliasName) throws RepositoryException{
      return false;
  }

  /**
   * Liefert die Zertifikatskette mit der ID aliasName aus dem Repository zurück.
   * Diese Methode ist von außen nicht sichtbar und wird innerhalb von <a href="Repository.html" TARGET=display>Repository</a> verwendet.
   * @param aliasName ID des Zertifikates
   * @return Certificate Kette von aliasName aus dem Repository, oder null wenn nicht vorhanden
   * @see alvitor.repository.Repository#getX509CertificateChain
   */

  Certificate[] getCertificateChain(byte[] aliasName) throws RepositoryException {
      try {
          if(keyBag == null || !new Alias(aliasName).equals(new Alias(keyBag.getLocalKeyID())))
              return null;

          return Util.sortCertificateChain(CertificateBag.getCertificates(certificateBags));
      }
      catch (Exception e) {
         logException(e);
         throw new RepositoryException(e.getMessage());
      }
  }

  /**
  * Speichert eine Zertifikatskette zum vorhandenen privaten Schlüssel.
  * @param aliasName ID des Zertifikates
  * @param certificates Kette von durch die ID aliasName definierten X509Certificate
  */

 public void storeCertificateChain(byte[] aliasName, X509Certificate[] certificates) throws RepositoryException{
      if(keyBag == null || !new Alias(aliasName).equals(keyBag.getLocalKeyID()))
           throw new RepositoryException("pending alias not found");
      storePrivateKey(aliasName,keyBag.getPrivateKey(),certificates);
 }

 /**
 * Liefert ein X509Certificate mit dem aliasName.
 * Diese Methode ist von außen nicht sichtbar und wird innerhalb von <a href="Repository.html" TARGET=display>Repository</a> verwendet.
 * @param aliasName das Alias des X509Certificate
 * @return Certificate Objekt, oder null wenn nicht vorhanden
 */

  Certificate getCertificate(byte[] aliasName) throws RepositoryException {
      if(keyBag == null || !new Alias(aliasName).equals(new Alias(keyBag.getLocalKeyID())))
           return null;

     try {
         return certificateBags[0].getCertificate();
     }
     catch (Exception e) {
        logException(e);
        throw new RepositoryException(e.getMessage());
     }
  }

 /**
 * Speichert ein X509Certificate. Diese Methode ist in dieser Klasse
 * nicht implementiert.
 * @param aliasName Alias des Zertifikats
 * @param certificate X509Certificate Objekt, das gespeichert werden soll
 * @see alvitor.repository.Repository#storeX509Certificate
 */

  public void storeCertificate(byte[] aliasName, X509Certificate certificate) throws RepositoryException {
     throw new RepositoryException("Method not implemented: impossible to store a single certificate");
  }

  /**
   * Löscht ein Zertifikat. Diese Methode ist in dieser Klasse nicht implementiert.
   * @param aliasName Alias des Zertifikats
   * @see alvitor.repository.Repository#deleteX509Certificate
   */

  public void deleteCertificate(byte[] aliasName) throws RepositoryException {
     throw new RepositoryException("Method not implemented: no single certificates present");
  }

  /**
   * Liefert einen privaten Schlüssel mit dem Alias aliasName.
   * @param aliasName Alias des Zertifikates
   * @return PrivateKey das gesuchte PrivateKey Objekt, oder null wenn nicht vorhanden
   * @see alvitor.repository.Repository#getX509PrivateKey
   */

  public PrivateKey getPrivateKey(byte[] aliasName) throws RepositoryException {
     if(keyBag == null || !new Alias(aliasName).equals(new Alias(keyBag.getLocalKeyID())))
           return null;

     try {
         return keyBag.getPrivateKey();
     }
     catch (Exception e) {
        logException(e);
        throw new RepositoryException(e.getMessage());
     }
  }

  /**
  * Speichert einen PrivateKey und schreibt das Repository in die Datei.
  * @param aliasName Alias des Schlüssels, der gespeichert werden soll
  * @param certificates Kette von Zertifikaten, die aliasName zugeordnet sind
  * @param key der zu speichernde PrivateKey
  * @see alvitor.repository.Repository#storeX509PrivateKey
  */

  public void storePrivateKey(byte[] aliasName, PrivateKey key, X509Certificate[] certificates) throws RepositoryException {
    try {
        // Zertifikate sortieren
        try {
            certificates = Util.sortCertificateChain(certificates);
        }
        catch(CTException e) {} // Zertifikate nicht gänzlich in der Kette, stören aber nicht!!

        byte[] localKeyId = aliasName;
        keyBag = new KeyBag(key, new String(aliasName), localKeyId);

        certificateBags = new CertificateBag[certificates.length];

        // das erste Zertifikat erhält das Alias, welches dem PK zugeordnet wird
        certificateBags[0] = new CertificateBag(certificates[0], new String(aliasName), localKeyId);

        // die nächsten Bags bekommen keine Zuordnung zu etwas
        for(int i=1; i<certificates.length; i++)
          certificateBags[i] = new CertificateBag(certificates[i]);

        pkcs12 = new PKCS12(keyBag, certificateBags);

        pkcs12.encrypt(password.toCharArray());

        writeToFile();
     }
     catch (Exception e) {
        throw new RepositoryException(e.getMessage());
     }
  }

  /**
   * Löscht einen privaten Schlüssel und leert die Repository-Datei.
   * @param aliasName Alias des Schlüssels, der gelöscht werden soll
   * @see alvitor.repository.Repository#deleteX509PrivateKey
   */

  public void deletePrivateKey(byte[] aliasName) throws RepositoryException {

    try{
        if(keyBag == null || !new String(aliasName).equals(new String(keyBag.getLocalKeyID())))
           return;

        pkcs12 = null;
        certificateBags = null;
        keyBag = null;

        File f = new File(fileName);
        f.delete();
        File nF = new File(fileName);
        FileOutputStream fOS = new FileOutputStream(nF);
        fOS.close();

    }
    catch (Exception e) {
     logException(e);
     throw new RepositoryException(e.getMessage());
    }
    }

  /**
   * Stellt fest, ob der Alias aliasName einem privaten Schlüssel zugeordnet ist.
   * @param aliasName Alias der Kette, auf den getestet werden soll
   * @return boolean wahr, wenn der Alias aliasName einem privaten Schlüssel zugeordnet ist.
   * @see alvitor.repository.Repository#isX509KeyEntry
   */

  public boolean isKeyEntry(byte[] aliasName) throws RepositoryException {
      return keyBag != null && new Alias(aliasName).equals(new Alias(keyBag.getLocalKeyID()));
  }

  /**
   * Legt ein neues, leeres Repository an.
   * Besteht die Datei bereits, wird eine Exception geworfen.
   * @param password Passwort, mit dem das Repository geschützt wird
   */

  public void openNew(String password) throws RepositoryException {
    if(password==null || password.equals(""))
       throw new RepositoryException("Null password not allowed.");

    File rFile = new File(fileName);
    if(rFile.exists()) {
      throw new RepositoryException("File olready exist: "+fileName);
    }

    try {
       this.password = password;
       pkcs12 = null;
       keyBag = null;
       certificateBags = null;
       FileOutputStream fO = new FileOutputStream(rFile);
       fO.close();
    }
    catch (Exception e) {
     throw new RepositoryException(e.getMessage());
    }
  }

  /**
   * Diese Methode ist in dieser Klasse nicht implementiert. <a href="#open(java.lang.String)">open(password)</a>
   * muß verwendet werden.
   * @see #open(String)
   */

  public void open() throws RepositoryException {
    throw new RepositoryException("Method not implemented: password needed");
  }

  /**
   * Stellt fest, ob eine Verbindung mit dem Repository besteht.
   * @param readOnly wird nicht ausgewertet
   * @return boolean wahr, wenn das Repository geöffnet ist
   */

  public boolean isOpened(boolean readOnly) {
    if(pkcs12 == null || certificateBags == null || keyBag == null)
       return false;

    return true;
  }

 /**
  * Öffnet das Repository für den Zugriff.
  * @param password Passwort, mit dem das Repository gesichert ist
  */

  public void open(String password) throws RepositoryException {
     try {
        if(pkcs12 == null) {
           File rFile = new File (fileName);
           if(!rFile.exists()) {
              throw new RepositoryException("File not found: "+fileName);
           }

           if(rFile.length() > 0) {
              FileInputStream fI = new FileInputStream(rFile);
              try {
                 pkcs12 = new PKCS12(fI);
              } finally {
                 fI.close();
              }
              pkcs12.decrypt(password.toCharArray());
              certificateBags = pkcs12.getCertificateBags();
              keyBag = pkcs12.getKeyBag();
           }
        }
        this.password = password;
     }
     catch (Exception e) {
        // not opened: a later open reads the file again
        pkcs12 = null;
        logException(e);
        throw new RepositoryException(e.getMessage());
     }
  }

  /**
   * Schließt eine Verbindung zum Repository
   */

  public void close() {
    pkcs12 = null;
    certificateBags = null;
    keyBag = null;
  }

  /**
   * Ändert das Passwort des Repositories
   * @param oldPassword altes Repository-Passwort
   * @param newPassword neues Repository-Passwort
   */

  public void changePassword(String oldPassword, String newPassword) throws RepositoryException {
   try {
      pkcs12.decrypt(oldPassword.toCharArray());
      pkcs12.encrypt(newPassword.toCharArray());
      password = newPassword;
      writeToFile();
   }
   catch (Exception e) {
        logException(e);
        throw new RepositoryException(e.getMessage());
   }
  }

  /**
   * Liefert den Signaturalgorithmus, der zum Unterschreiben mit dem privaten
   * Schlüssel verwendet wird (immer SHA-256 mit RSA).
   * @return AlgorithmID Signaturalgorithmus
   */

  public AlgorithmID getSignatureAlgorithm() {
    return  AlgorithmID.sha256WithRSAEncryption;
  }

 /**
  * Liefert einen String mit Infos über das Repository.
  */

 public String toString() {
    String result= "Pkcs12Repository: ";

    try {
        X509Certificate[] chain = keyBag == null ? null : getX509CertificateChain(keyBag.getLocalKeyID());

        if(chain == null)
            result += " (empty) ";
        else {
            result += "\n alias: "+new String(keyBag.getLocalKeyID());

            for(int i=0; i < chain.length; i++)
                result += "\n certificate: "+chain[i].getSubjectDN()+
                          " SN: "+chain[i].getSerialNumber();

            Key pkey = getPrivateKey(keyBag.getLocalKeyID());
            result += "\n\nprivate key: "+pkey.getAlgorithm()+"\n";
        }

        return result;
    }
    catch (Exception e) {
        return "";
    }
 }

  private void writeToFile() throws Exception {
    File p12File = new File(fileName);
    // encoded first, so that an encoding error leaves the old file as it was
    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    pkcs12.writeTo(encoded);

    if(p12File.exists())
        p12File.delete();

    FileOutputStream fO = new FileOutputStream(p12File);
    try {
        encoded.writeTo(fO);
    } finally {
        fO.close();
    }
  }

  void replacePendingKeypair(byte[] pendingAlias, byte[] newAlias, X509Certificate[] certificates) throws RepositoryException {
      if(keyBag == null || !new Alias(pendingAlias).equals(new Alias(keyBag.getLocalKeyID())))
           throw new RepositoryException("pending alias not found");
      storePrivateKey(newAlias, keyBag.getPrivateKey(), certificates);
  }

  public KeyPair getKeyPair(byte[] aliasName) throws RepositoryException {
      try {
          if(keyBag == null || !new Alias(aliasName).equals(new Alias(keyBag.getLocalKeyID())))
                return null;

          PrivateKey privKey = keyBag.getPrivateKey();
          PublicKey pubKey = certificateBags[0].getCertificate().getPublicKey();

          return new KeyPair(pubKey, privKey);
      }
      catch (Exception e) {
         logException(e);
         throw new RepositoryException(e.getMessage());
      }
  }

  /**
   * Liefert einen öffentlichen Schlüssel mit dem Alias aliasName.
   * @param aliasName Alias des Zertifikates, an das der Schlüssel gebunden ist.
   * @return PublicKey das gesuchte PublicKey Objekt, oder null wenn nicht vorhanden
   */

  public PublicKey getPublicKey(byte[] aliasName) throws RepositoryException {
     if(keyBag == null || !new Alias(aliasName).equals(new Alias(keyBag.getLocalKeyID())))
           return null;

     try {
         return certificateBags[0].getCertificate().getPublicKey();
     }
     catch (Exception e) {
        logException(e);
        throw new RepositoryException(e.getMessage());
     }
  }

}
