package com.jaldefen.certificate.repository;

import com.jaldefen.interfaces.IntPassword;
import com.jaldefen.interfaces.IntegrityController;

import alvitor.smartcard.SmartCard;
import alvitor.smartcard.SmartCardObject;
import alvitor.smartcard.SmartCardReader;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Certificate repository on the file system. Under root it keeps the CA, trusted, untrusted and
 * crl directories, an index file mapping certificate IDs to property Vectors, a config file and an
 * optional owner.sig. The index is held in memory: add, delete and sign change files or the table
 * at once, but the table reaches disk only through save().
 */
public class CertStore {

  public static final String version = "0.0.2";

  // tipi di repository
  public final static int MAX_REP_TYPE = 3;
  /**
   * These values are written as integers into the config file and read back by
   * getIntegrityControlMethod, so existing stores depend on them keeping their numbers.
   */
  public final static int NO_IC        = 0;//non indicato
  public final static int KEYSTORE     = 1;//password
  public final static int SMARTCARD    = 2;//x509 su smart card
  public final static int MAC          = 3;//mac 


  // certStore certificates properties
  public final static int CERT_PROPS_NUM = 4;
  public final static int SUBJECT_DN     = 0;
  public final static int EMAIL          = 1;
  public final static int KEY_USAGE      = 2;
  public final static int TYPE           = 3;

  // type values
  public final static int CA        = 0;
  public final static int TRUSTED   = 1;
  public final static int UNTRUSTED = 2;

  //debug and error mesages
  public static boolean DEBUG_ON = false;

  // root directory path
  public String root;

  //CertStore Directory Paths
  public String CADir = null;
  public String trustedDir = null;
  public String untrustedDir = null;
  public String crlDir = null;
  public String indexPath = null;
  public String ownerSignaturePath = null;
  public String configPath = null;

  //Config file
  public static final String confHeader = "#CertStore configuration file\n";
  public static final String confRoot = "\nRoot directory = ";
  public static final String confDateOfCreation = "\nDate of creation = ";
  public static final String confIntegrityControllerType = "\nIntegrity control type = ";
  public static final String confSignatureOption = "\nSignature option = ";

  public static final String SIGNATURE_OPTION_SIGN_CA_AND_TRUSTED = "always sign certificates in CA and in trusted";
  public static final String SIGNATURE_OPTION_SIGN_CA_ONLY = "always sign certificates in CA";
  public static final String SIGNATURE_OPTION_NEVER_SIGN = "never sign certificates";

  // "path to CertStore log file"
  private String logPath = null;
  private String appName = "";

  //CertStore instance vars
  private Hashtable certificates = null;
  private IntegrityController integrityController = null;
  private boolean initialized = false;
  private int integrityControlType = NO_IC;
  private FileLocker fileLocker = null;
  private String configCache = null;

  private boolean isValidStore( String root ) {

    boolean b = false;
    // Only root is stored here. The checked paths come from the last setRoot call, which must have
    // run first or the File constructors receive null.
    this.root = root;
    File rootDirectory = new File( root );

    if ( rootDirectory.exists() ) {
      File CADirectory = new File( CADir );
      File trustedDirectory = new File( trustedDir );
      File untrustedDirectory = new File( untrustedDir );
      File crlDirectory = new File( crlDir );
      File index = new File( indexPath );
      File config = new File( configPath );

      // Unlike exists(), this check does not require owner.sig, so a store without an owner
      // signature still passes loadCertStore.
      if ( CADirectory.exists() && CADirectory.isDirectory()
          && trustedDirectory.exists() && trustedDirectory.isDirectory()
          && untrustedDirectory.exists() && untrustedDirectory.isDirectory()
          && crlDirectory.exists() && crlDirectory.isDirectory()
          && index.exists()
          && config.exists() ) {
        b = true;
      }
      else {
        b = false;
      }
    }
    else {
      // root does't exist.
      b = false;
    }
    return b;
  }//isValidStore


  private void createDirectories( String root ) throws CertStoreException {

    File rootDirectory = new File( root );

    // An existing root is accepted only when it is empty, so a new store never shares its
    // directory with other files.
    if ( rootDirectory.exists() ) {
      if ( rootDirectory.list().length > 0 ) {
        throw new CertStoreException( CertStoreException.REP_CERTSTORE_EXISTS );
      }
    }
    else {
      boolean rootCreated = rootDirectory.mkdirs();
      if ( !rootCreated ) {
        throw new CertStoreException( CertStoreException.REP_CANNOT_CREATE_CERTSTORE );
      }
    }

    //set CertStore directory paths    
    setRoot( root );

    File CADirectory = new File( CADir );
    File trustedDirectory = new File( trustedDir );
    File untrustedDirectory = new File( untrustedDir );
    File crlDirectory = new File( crlDir );
    File index = new File( indexPath );

    boolean CertStoreCreated =
      ( CADirectory.mkdirs()
          && trustedDirectory.mkdirs()
          && untrustedDirectory.mkdirs()
          && crlDirectory.mkdirs() );
    if ( !CertStoreCreated ) {
      throw new CertStoreException( CertStoreException.REP_CANNOT_CREATE_CERTSTORE );
    }
  }//create directories


  /**
   * Crea una istanza di CertStore privo di repository
   * Questo costruttore consente di accedere ad alcune
   * funzioni della classe CertStore privo di repository a
   * partire da un errore; Costruttore solitamente da utilizzare
   * per ottenere informazioni sull'errore occorso (per esempio
   * collocazione del log file).
   * @param void
   * @return istanza di CertStore privo di repository
   * @exception void
   */
  public CertStore() {
    IAIK.addAsProvider();
  }//CertStore

  /**
   * Crea e restituisce una istanza di CertStore ad accesso libero
   * La classe CertStore sarà inizializzata per accedere a un CertStore
   * ad accesso libero (non richiede l'autenticazione del lettore).
   * Si potranno aggiungere o cancellare
   * certificati nella CertStore.
   * Poichè la classe non dispone di un dispositivo per controllo integrità
   * non sarà possibile aggiungere firme digitali al CertStore.
   * @param CertStore directory root
   * @return istanza della classe
   * @exception viene generata CertStoreException se si verifica un errore nella
   * creazione del file system del CertStore
   */
  public CertStore( String root ) throws CertStoreException {
    // The config file is written last. If construction fails before that point, isValidStore
    // rejects the directory.
    createDirectories( root );
    IAIK.addAsProvider();
    //initialize CertStore
    certificates = new Hashtable();
    save();

    //crea il config file
    FileWriter out;
    try {
      out = new FileWriter( configPath );
      out.write( confHeader );
      out.write( confDateOfCreation + ( new java.util.Date() ).toString() + "\n" );
      out.write( confIntegrityControllerType + Integer.toString( NO_IC ) + "\n" );
      out.write( confSignatureOption + SIGNATURE_OPTION_NEVER_SIGN + "\n" );
      out.flush();
      out.close();
    }
    catch ( IOException ex ) {
      throw new CertStoreException( CertStoreException.REP_CANNOT_WRITE_CONFIG_FILE );
    }
  }//CertStore


  /**
   * Crea e restituisce una istanza di CertStore;
   * La classe CertStore sarà inizializzata per accedere ad un CertStore
   * autenticato (autenticazione basata su smart card). Si potranno aggiungere
   * o cancellare
   * certificati nella CertStore; il CertStore viene firmato con la chiave
   * privata sulla smart card.
   * @param CertStore directory root
   * @return istanza della classe
   * @exception viene generata CertStoreException se si verifica un errore nella
   * creazione del file system del CertStore o l'utente non è in grado di
   * sbloccare la chiave privata sulla smart card
   */
  public CertStore( String root, byte[] key, String scReader, IntPassword password, String signatureOption ) throws CertStoreException {
    createDirectories( root );
    IAIK.addAsProvider();
    //initialize CertStore
    certificates = new Hashtable();
    save();
    //set the integrity controller
    setSmartCardIntegrityController( key, scReader );
    //firma il certstore
    byte[] signature = null;
    boolean repeat = true;
    // Loops until a signature is made. A wrong PIN (ICE_PASSWORD_ERROR) calls passwordError and
    // asks again, with no limit. A null PIN ends with REP_ABORT, and any other controller error
    // ends with REP_SMART_CARD_ACCESS_ERROR.
    while ( repeat ) {
      String pin = null;

      password.init();
      pin = password.getPassword();

      try {
        if ( pin != null ) {
          signature = integrityController.sign( key, pin );
          repeat = false;
        }
        else {
          password.destroy();
          throw new CertStoreException( CertStoreException.REP_ABORT );
        }
      }
      catch ( IntegrityControllerException ex ) {
        // 9: PIN errato, si richiede nuovamente la password
        if ( ex.getErrorNumber() != IntegrityControllerException.ICE_PASSWORD_ERROR ) {
          password.destroy();
          throw new CertStoreException( CertStoreException.REP_SMART_CARD_ACCESS_ERROR );
        }
        else {
          password.passwordError();
          repeat = true;
        }
      }
      password.destroy();
      pin = null;
    }

    if ( signature == null ) {
      throw new CertStoreException( CertStoreException.REP_CANNOT_SIGN_USER_CERTIFICATE );
    }
    if ( !Utils.buf2File( signature, ownerSignaturePath ) ) {
      throw new CertStoreException( CertStoreException.REP_CANNOT_SIGN_USER_CERTIFICATE );
    }
    //crea il config file
    FileWriter out;
    try {
      out = new FileWriter( configPath );
      out.write( confHeader );
      out.write( confDateOfCreation + ( new java.util.Date() ).toString() + "\n" );
      out.write( confIntegrityControllerType + Integer.toString( SMARTCARD ) + "\n" );
      out.write( confSignatureOption + signatureOption + "\n" );
      out.flush();
      out.close();
    }
    catch ( IOException ex ) {
      throw new CertStoreException( CertStoreException.REP_CANNOT_WRITE_CONFIG_FILE );
    }
  }//CertStore


  /**
   * Crea e restituisce una istanza di CertStore;
   * La classe CertStore sarà inizializzata per accedere ad un CertStore
   * autenticato (autenticazione password). Si potranno aggiungere o cancellare
   * certificati nella CertStore; il CertStore viene firmato con un MAC
   * basato sulla password.
   * @param CertStore directory root
   * @return istanza della classe
   * @exception viene generata CertStoreException se si verifica un errore nella
   * creazione del file system del CertStore
   */
  public CertStore( String root, byte[] key, IntPassword password, String signatureOption ) throws CertStoreException {
    // logPath is still null at this point, so this call changes nothing and the following log line
    // is not written.
    setLogFile( logPath );
    log( "Creazione di un nuovo CertStore nella directory " + root + "..." );
    createDirectories( root );
    IAIK.addAsProvider();
    //initialize CertStore
    certificates = new Hashtable();
    save();
    //set the integrity controller
    setHmacIntegrityController();
    //firma il certstore
    byte[] signature = null;
    String pin = null;
    password.init();
    pin = password.getPassword();

    if ( pin != null ) {

      // Unlike the smart card constructor there is no retry. Any failure of the MAC computation
      // ends in REP_CANNOT_SIGN_OWNER_CHALLENGE.
      try {
        signature = integrityController.sign( key, pin );
      }
      catch ( IntegrityControllerException ex ) {
        signature = null;
      }
      password.destroy();
      pin = null;
    }
    else {
      password.destroy();
      throw new CertStoreException( CertStoreException.REP_ABORT );
    }

    if ( signature == null ) {
      throw new CertStoreException( CertStoreException.REP_CANNOT_SIGN_OWNER_CHALLENGE );
    }
    if ( !Utils.buf2File( signature, ownerSignaturePath ) ) {
      throw new CertStoreException( CertStoreException.REP_CANNOT_SIGN_OWNER_CHALLENGE );
    }

    //crea il config file
    FileWriter out;
    try {
      out = new FileWriter( configPath );
      out.write( confHeader );
      out.write( confDateOfCreation + ( new java.util.Date() ).toString() + "\n" );
      out.write( confIntegrityControllerType + Integer.toString( MAC ) + "\n" );
      out.write( confSignatureOption + signatureOption + "\n" );
      out.flush();
      out.close();
    }
    catch ( IOException ex ) {
      throw new CertStoreException( CertStoreException.REP_CANNOT_WRITE_CONFIG_FILE );
    }
  }//CertStore


  /**
   * Setta il nome della directory root; se si utilizza il costruttore
   * privo di argomenti (nessun CertStore associato) questo metodo permette di
   * collegare al file system una istanza di CertStore.
   * @param root in cui si trova il file system del CertStore
   * @return void
   * @exception void
   */
  public void setRoot( String root ) {
    this.root = root;

    //set certStore directory paths   
    CADir = root + "CA/";
    trustedDir = root + "trusted/";
    untrustedDir = root + "untrusted/";
    crlDir = root + "crl/";
    indexPath = root + "index";
    configPath = root + "config";
    ownerSignaturePath = root + "owner.sig";
  }//setRoot


  /**
   * Disponibile anche se l'istanza di CertStore è istanziata attraverso il costruttore
   * privo di argomenti (nessun CertStore associato) questo metodo verifica
   * che nella root impostata esista un CertStore valido.
   * @return void
   * @exception viene generata CertStoreException se nella root non esiste
   * un CertStore valido
   */
  public void loadCertStore() throws CertStoreException {
    if ( isValidStore( root ) == false ) {
      throw new CertStoreException( CertStoreException.REP_MALFORMED );
    }
  }//loadCertStore


  /**
   * legge il config file
   * @param 
   * @return contenuto del config file
   * @exception viene generata CertStoreException se CertStore non è inizializzato
   * correttamente
   */
  private String readConfig() throws CertStoreException {

    // The config file is read once per instance, so later changes to the file are not seen by the
    // getters.
    if ( configCache != null ) return configCache;

    else {

      if ( configPath == null ) {
        throw new CertStoreException( CertStoreException.REP_NO_CERTSTORE_LOADED );
      }

      File conf = new File( configPath );

      if ( !conf.exists() ) {
        throw new CertStoreException( CertStoreException.REP_MALFORMED );
      }

      configCache = new String( Utils.file2Buf( configPath ) );

      return configCache;
    }
  }//readConfig


  /**
   * restituisce la data di creazione del CertStore
   * @param 
   * @return data di creazione; null se non presente nel config file
   * @exception viene generata CertStoreException se CertStore non è inizializzato
   * correttamente
   */
  public String getCreationDate() throws CertStoreException {

    String creationDate = null;
    String config = readConfig();
    // Each entry is the text between " = " and the next newline after its key. For example,
    // "\nDate of creation = X\n" gives "X". The header ends with a newline, so the first key's
    // leading "\n" still matches.
    int pos = config.indexOf( confDateOfCreation );
    int pos1 = -1;
    int pos2 = -1;

    if ( pos != -1 ) {
      pos1 = config.indexOf( " = ", pos );
      if ( pos1 != -1 ) {
        pos2 = config.indexOf( "\n", pos1 );
        if ( pos2 != -1 ) {
          creationDate = config.substring( pos1 + 3, pos2 );
        }
      }
    }
    return creationDate;
  }//getCreationDate


  /**
   * restituisce il controllo sulla integrità del CertStore utilizzato
   * @param 
   * @return tipo di controllo in atto
   * @exception viene generata CertStoreException se CertStore non è inizializzato
   * correttamente
   */
  public int getIntegrityControlMethod() throws CertStoreException {

    int integrityControlMethod = NO_IC;
    String pattern = null;
    String config = readConfig();
    int pos = config.indexOf( confIntegrityControllerType );
    int pos1 = -1;
    int pos2 = -1;

    if ( pos != -1 ) {
      pos1 = config.indexOf( " = ", pos );
      if ( pos1 != -1 ) {
        pos2 = config.indexOf( "\n", pos1 );
        if ( pos2 != -1 ) {
          pattern = config.substring( pos1 + 3, pos2 );
        }
      }
    }
    // A missing or non-numeric value fails with REP_MALFORMED rather than defaulting to NO_IC.
    // Reading the type does not set up the integrity controller; one of the
    // set...IntegrityController methods must still be called.
    if ( pattern == null ) {
      throw new CertStoreException( CertStoreException.REP_MALFORMED );
    }
    try {
      integrityControlMethod = Integer.parseInt( pattern );
    }
    catch ( Exception e ) {
      throw new CertStoreException( CertStoreException.REP_MALFORMED );
    }
    return integrityControlMethod;
  }//getIntegrityControlMethod


  /**
   * restituisce il tipo di configurazione per ciclo di firma di default
   * @param 
   * @return opzione di firma; null se non presente nel config file
   * @exception viene generata CertStoreException se CertStore non è inizializzato
   * correttamente
   */
  public String getSignatureOption() throws CertStoreException {

    String signatureOption = null;
    String config = readConfig();
    int pos = config.indexOf( confSignatureOption );
    int pos1 = -1;
    int pos2 = -1;
    if ( pos != -1 ) {
      pos1 = config.indexOf( " = ", pos );
      if ( pos1 != -1 ) {
        pos2 = config.indexOf( "\n", pos1 );
        if ( pos2 != -1 ) {
          signatureOption = config.substring( pos1 + 3, pos2 );
        }
      }
    }
    return signatureOption;
  }//getSignatureOption


  /**
   * Applica il lock alla directory del CertStore (file system CertStore);
   * ritorna true se il lock è riuscito; false altrimenti;
   * @param void
   * @return true o false
   * @exception void
   */
  public boolean lock() {
    // Each call replaces the previous locker, so unlock releases only the lock taken by the latest
    // call.
    fileLocker = new FileLocker( indexPath );
    return fileLocker.lock();
  }//lock


  /**
   * Rimuove il lock apposto da questa istanza con lock();
   * se non è stato apposto alcun lock non fa nulla.
   * @param void
   * @return void
   * @exception void
   */
  public void unlock() {
    if ( fileLocker != null ) {
      fileLocker.unlock();
    }
  }//unlock


  /**
   *
   * @param
   * @return versione di CertStore
   * @exception void
   */
  public String getVersion() {
    return version;
  }


  /**
   * attiva deattiva il debug
   * @param debug true debug attivo; falso debug disattivo
   * @return void
   * @exception void
   */
  public void setDebug( boolean debug ) {
    // DEBUG_ON is static, so this switches debug logging for every instance.
    DEBUG_ON = debug;
  }//setDebug


  /**
   * scrive sul log il messaggio specificato
   * @param path non utilizzato
   * @param message stringa
   * @return void
   * @exception viene generata CertStoreException se la scrittura sul logfile fallisce
   */
  public void setLogFile( String path, String message ) throws CertStoreException {

    if ( ( logPath != null ) ) {
      // The path argument is ignored. The message goes to the log path set earlier, without the
      // timestamp and application name that log adds, and nothing is written when no path was set.
      path = logPath;
      FileWriter out;
      try {
        out = new FileWriter( logPath, true );
        out.write( message + "\n" );
        out.flush();
        out.close();
      }
      catch ( IOException ex ) {
        CertStoreException cse =
          new CertStoreException( CertStoreException.REP_CANNOT_CREATE_LOG_FILE );
        log( cse.getMessage() );
        throw ( cse );
      }
    }
  }//setLogFile


  /**
   * imposta la path del file di log
   * @param path path del file di log; se null viene ignorata
   * @return void
   * @exception void
   */
  public void setLogFile( String path ) {
    if ( path != null ) {
      logPath = path;
    }
  }


  /**
   * Verifica che la directory del CertStore (file system CertStore) esista
   * @param void
   * @return true se CertStore valido; false altrimenti
   * @exception void
   */
  public boolean exists() {

    File CADirectory = new File( CADir );
    File trustedDirectory = new File( trustedDir );
    File untrustedDirectory = new File( untrustedDir );
    File crlDirectory = new File( crlDir );
    File index = new File( indexPath );
    File ownerSignature = new File( ownerSignaturePath );
    File config = new File( configPath );

    boolean b = false;
    String s = null;
    if ( CADirectory.isDirectory() ) {
      if ( trustedDirectory.isDirectory() ) {
        if ( untrustedDirectory.isDirectory() ) {
          if ( crlDirectory.isDirectory() ) {
            if ( index.exists() ) {
              if ( ownerSignature.exists() ) {
                if ( config.exists() ) {
                  b = true;
                }
                else {
                  s = configPath + " does not exists";
                }
              }
              else {
                s = ownerSignaturePath + " does not exists";
              }
            }
            else {
              s = indexPath + " does not exists";
            }
          }
          else {
            s = crlDir + " does not exists";
          }
        }
        else {
          s = untrustedDir + " does not exists";
        }
      }
      else {
        s = trustedDir + " does not exists";
      }
    }
    else {
      s = CADir + " does not exists";
    }
    if ( !b ) log( s );
    return b;
  }//exists


  /**
   * setta il nome dell'applicazione che utilizza il CertStore
   * @param  applicazione
   * @return void
   * @exception void
   */
  public void setAppName( String application ) {
    appName = application;
  }//setAppName


  /**
   * scrive sul log il messaggio specificato; gli errori di scrittura sono ignorati
   * @param message stringa
   * @return void
   */
  private synchronized void log( String message ) {

    // Write errors are swallowed so logging never interrupts a store operation. synchronized keeps
    // lines from concurrent callers apart.
    if ( message == null ) return;

    if ( logPath != null ) {

      FileWriter out;

      try {
        out = new FileWriter( logPath, true );
        out.write( ( new java.util.Date() ).toString() + " " + appName + ": " + message + "\n" );
        out.flush();
        out.close();
      }
      catch ( IOException ex ) {
      }
    }
  }


  /**
   * genera hash univoco
   * @param byte[] inputBuffer 
   * @return stringa con hash univoco
   * @exception void
   */
  public String getUniqueID( byte[] inputBuffer ) {

    if ( inputBuffer == null ) return null;
    byte[] hash = Utils.makeHash( inputBuffer, "SHA1" );
    if ( hash == null ) return null;
    return Utils.toString( hash );
  }

  /**
   * Cancella (se esiste) e ricrea la directory corrispondente al path passato come parametro;
   * @param root path della directory da creare
   * @return true se la directory è stata creata con successo; false in caso contrario
   */
  public static boolean clearDirectories( String root ) {
    boolean rootCreated = true;
    File rootDirectory = new File( root );

    if ( rootDirectory.exists() ) {
      deleteRecursively( rootDirectory );
    }

    // mkdir creates only the last path element, so the parent directory must already exist.
    rootCreated = rootDirectory.mkdir();

    return rootCreated;
  } // clearDirectories


  /**
   * Cancella in modo ricorsivo tutti i file contenuti nella directory <b>file</b>
   * @param file directory
   * @return true se la cancellazione ha avuto esito positivo; false in caso contrario
   */
  private static boolean deleteRecursively( File file ) {
    // Only the deletion of the given file or directory itself decides the result; failures on its
    // children are not reported.
    boolean deleted = true;
    if ( file != null && file.exists() ) {
      File[] files = file.listFiles();
      for ( int i = 0; i < files.length; i++ ) {
        if ( files[i].isDirectory() )
          deleteRecursively( files[i] );
        else
          files[i].delete();
      }
      deleted = file.delete();
    }
    return deleted;
  } // deleteRecursively


  /**
   * carica il CertStore in struttura di memoria
   * @param void
   * @return void
   * @exception viene generata CertStoreException se il CertStore non è  stato inizializzato
   *  correttamente
   */
  public void load() throws CertStoreException {
    if ( DEBUG_ON ) {
      log( "load start... " );
    }

    try ( FileInputStream file = new FileInputStream( indexPath ) ) {
      // The index may only deserialize the types listed in isIndexClass. Any other class in the
      // stream raises InvalidClassException, which surfaces as REP_CANNOT_LOAD_CERTSTORE. Storing
      // a new kind of value in the per-certificate Vector needs its class name added there too.
      ObjectInputStream s = new ObjectInputStream( file ) {
        protected Class resolveClass( ObjectStreamClass desc )
        throws IOException, ClassNotFoundException {
          if ( !isIndexClass( desc.getName() ) ) {
            throw new InvalidClassException( desc.getName() );
          }
          return super.resolveClass( desc );
        }
      };
      certificates = (Hashtable) s.readObject();
      s.close();
    }
    catch ( Exception e ) {
      CertStoreException cse = new CertStoreException( CertStoreException.REP_CANNOT_LOAD_CERTSTORE );
      log( cse.getMessage() );
      throw cse;
    }
    log( "CertStore caricato" );
    if ( DEBUG_ON ) {
      log( "load end" );
    }
  }//load


  /**
   * tipi che possono comparire nel file indice
   * @param name nome della classe
   * @return true se la classe fa parte della struttura dell'indice
   */
  private static boolean isIndexClass( String name ) {
    return name.equals( "java.util.Hashtable" )
      || name.equals( "java.util.Vector" )
      || name.equals( "java.lang.String" )
      || name.equals( "java.lang.Integer" )
      || name.equals( "java.lang.Number" )
      || name.equals( "[Ljava.lang.Object;" )
      || name.equals( "[Z" );
  }//isIndexClass


  /**
   * salva il CertStore
   * @param void
   * @return void
   * @exception viene generata CertStoreException se il CertStore non è stato inizializzato
   *  correttamente
   */
  public void save() throws CertStoreException {
    saveIndex( false );
  }//save


  /**
   * salva il CertStore
   * @param boolean true per backup dell'indice; false altrimenti
   * @return void
   * @exception viene generata CertStoreException se il CertStore non è stato inizializzato
   *  correttamente
   */
  private void saveIndex( boolean backup ) throws CertStoreException {
    if ( DEBUG_ON ) {
      log( "save start.." );
    }
    try {
      // The new index goes to index.tmp first, so a serialization failure leaves the existing
      // index file untouched.
      FileOutputStream file = new FileOutputStream( indexPath + ".tmp" );
      ObjectOutputStream s = new ObjectOutputStream( file );
      s.writeObject( certificates );
      s.flush();
      s.close();
    }
    catch ( Exception e ) {
      CertStoreException cse = new CertStoreException( CertStoreException.REP_CANNOT_SAVE_CERTSTORE );
      log( cse.getMessage() );
      throw cse;
    }

    File bkpFile = null;
    // With backup set, a copy of the current index is kept as index.bkp and put back if the rename
    // fails. It is removed once the new index is in place. save() always passes false, so no
    // backup is made there.
    if ( backup ) {
      if ( !copyFile( indexPath, indexPath + ".bkp" ) ) {
        CertStoreException cse = new CertStoreException( CertStoreException.REP_CANNOT_SAVE_CERTSTORE );
        log( cse.getMessage() );
        throw cse;
      }
      else {
        bkpFile = new File( indexPath + ".bkp" );
      }
    }
    File f;
    f = new File( indexPath );
    File f1;
    f1 = new File( indexPath + ".tmp" );
    // The old index is deleted before the rename because File.renameTo is not guaranteed to
    // replace an existing target on every platform. Between these two steps only index.tmp holds
    // the data.
    if ( f.exists() ) {
      f.delete();
    }
    if ( f1.renameTo( f ) ) {
      if ( bkpFile != null ) {
        bkpFile.delete();
      }
    }
    else {
      if ( backup && bkpFile != null ) {
        bkpFile.renameTo( f );
      }
      CertStoreException cse = new CertStoreException( CertStoreException.REP_CANNOT_SAVE_CERTSTORE );
      log( cse.getMessage() );
      throw cse;
    }
    log( "CertStore salvato" );
    if ( DEBUG_ON ) {
      log( "save end" );
    }
  }//saveIndex


  /**
   * metodo che copia un file
   * @param String src path del file da copiare
   * @param String des path del file nel quale verrà  effettuata la copia
   * @return true se l'operazione ha avuto successo; false altrimenti
   * @exception 
   */
  private boolean copyFile( String src, String dest ) {
    BufferedReader in;
    BufferedWriter out;
    char[] buf = new char[1024];
    int n;
    try {
      out = new BufferedWriter( new FileWriter( dest ) );
      in = new BufferedReader( new FileReader( src ) );
      while ( true ) {
        if ( ( n = in.read( buf, 0, 1024 ) ) == -1 ) {
          break;
        }
        out.write( buf, 0, n );
        out.flush();
      }
      in.close();
      out.close();
    }
    catch ( IOException e ) {
      return false;
    }
    return true;
  }//copyFile


  /**
   * aggiunge certificato alla CertStore
   * @param cert certificato da aggiungere
   * @param location del certificato da aggiungere
   * @return unique ID del certificato aggiunto; null se il certificato è già
   *     presente nella CertStore
   * @exception viene generata CertStoreException se l'aggiunta del certificato
   *  fallisce
   */
  public String addX509( X509Certificate cert, int location )
  throws CertStoreException {

    if ( DEBUG_ON ) {
      log( "addX509 start..." );
    }

    // The ID comes from the 20-byte SHA-1 digest of the certificate's encoding. The same
    // certificate always gets the same ID and file name, whatever its location.
    String certUniqueID = getUniqueID( cert.toByteArray() );
    if ( certUniqueID == null ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }
    // A certificate already in the index, in any location, is not added again and the method
    // returns null. Only the in-memory table changes; call save() to persist it.
    if ( !certificates.containsKey( certUniqueID ) ) {

      String certPath = null;
      if ( location == CA ) {
        certPath = CADir + certUniqueID;
      }
      else if ( location == TRUSTED ) {
        certPath = trustedDir + certUniqueID;
      }
      else if ( location == UNTRUSTED ) {
        certPath = untrustedDir + certUniqueID;
      }
      else {
        CertStoreException cse
          = new CertStoreException( CertStoreException.REP_INVALID_CERT_DIRECTORY );
        log( cse.getMessage() );
        throw cse;
      }

      // salvo file sull'hard-disk
      try ( FileOutputStream certStream = new FileOutputStream( certPath ) ) {
        cert.writeTo( certStream );
      }
      catch ( IOException e ) {
        CertStoreException cse = new CertStoreException( CertStoreException.REP_CANNOT_ADD_CERT_FILE );
        log( cse.getMessage() );
        throw cse;
      }

      // Element order must match SUBJECT_DN (0), EMAIL (1), KEY_USAGE (2) and TYPE (3), which the
      // getters use as positions.
      Vector props = new Vector( CERT_PROPS_NUM );
      String subjectDN = "";
      String email = "";
      boolean[] keyUsage = new boolean[CERT_PROPS_NUM];

      Name name = (Name) cert.getSubjectDN();
      subjectDN = name.toString();
      email = name.getRDN( ObjectID.emailAddress );

      // getKeyUsage returns null when the certificate has no key usage extension. Such entries are
      // skipped by the KEY_USAGE search.
      keyUsage = cert.getKeyUsage();

      props.addElement( subjectDN );
      props.addElement( email );
      props.addElement( keyUsage );
      props.addElement( new Integer( location ) );

      certificates.put( certUniqueID, props );
    }
    else {
      certUniqueID = null;
    }

    log( "Certificato " + certUniqueID + "aggiunto" );

    if ( DEBUG_ON ) {
      log( "addX509 end" );
    }
    return certUniqueID;
  }//addX509


  /**
   * cancella certificato dalla CertStore
   * @param certUniqueID unique ID del certificato da cancellare
   * @return true se possibile cancellare certificato dalla CertStore
   * @exception viene generata CertStoreException se l'unique ID è null
   */
  public boolean deleteX509( String certUniqueID )
  throws CertStoreException {
    if ( DEBUG_ON ) {
      log( "deleteX509 start..." );
    }

    if ( certUniqueID == null ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }

    boolean b = true;
    // Only the in-memory entry and the certificate file are removed here. The index on disk
    // changes only at the next save().
    if ( certificates.containsKey( certUniqueID ) ) {
      String certPath = getCertificatePath( certUniqueID );
      certificates.remove( certUniqueID );
      File certificate = new File( certPath );
      if ( certificate.exists() ) {
        certificate.delete();
      }
    }
    else {
      b = false;
    }
    log( "Certificato " + certUniqueID + " cancellato" );
    if ( DEBUG_ON ) {
      log( "deleteX509 end" );
    }

    return b;
  }//deleteX509


  /**
   * sposta certificato in una nuova collocazione della CertStore
   * @param certUniqueID unique ID del certificato da spostare
   * @param location nuova collocazione del certificato
   * @return esito operazione
   * @exception viene generata CertStoreException nel caso in cui si verifichi
   * un errore nella spostamento del certificato
   */
  public boolean moveX509( String certUniqueID, int location )
  throws CertStoreException {

    if ( DEBUG_ON ) {
      log( "moveX509 start..." );
    }

    if ( certUniqueID == null ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }

    boolean b = false;
    if ( certificates.containsKey( certUniqueID ) ) {
      // Moving a certificate to the location it already has does nothing and returns false.
      if ( location != getCertificateLocation( certUniqueID ) ) {
        //abilita file lock
        FileLocker fl = new FileLocker( indexPath );
        if ( !fl.lock() ) {
          throw new CertStoreException( CertStoreException.REP_CANNOT_LOCK_CERTSTORE );
        }
        if ( DEBUG_ON ) {
          log( "lock CertStore" );
        }
        try {
          // load() replaces the in-memory table with the index on disk, under the lock. Unsaved
          // changes made through this instance before the call are discarded.
          load();
          if ( DEBUG_ON ) {
            log( "CertStore caricato" );
          }
          //sposta il certificato   
          X509Certificate c = Utils.file2X509(
              getCertificatePath( certUniqueID ) );
          boolean deleted = deleteX509( certUniqueID );
          // The returned value is the outcome of deleteX509.
          b = deleted;
          String id = addX509( c, location );
          if ( deleted && id != null ) {
            log( "certificato..." + certUniqueID + " spostato" );
          }
          //salva il certstore
          save();
          if ( DEBUG_ON ) {
            log( "CertStore salvato" );
          }
        }
        finally {
          //disattiva file lock, anche in caso di errore
          fl.unlock();
        }
        if ( DEBUG_ON ) {
          log( "unlock CertStore" );
        }
      }
    }
    if ( DEBUG_ON ) {
      log( "moveX509 end" );
    }
    return b;

  }//moveX509


  /**
   * cancella una firma digitale associata ad un certificato della CertStore
   * @param certUniqueID unique ID del certificato di cui si vogliono rimuovere 
   * i dati di integrità; pertanto dopo l'operazione il certificato sarà in uno stato
   * nè accreditato nè revocato.
   * @return esito operazione
   * @exception viene generata CertStoreException se l'unique ID è null
   */
  public boolean deleteX509Signature( String certUniqueID )
  throws CertStoreException {
    if ( DEBUG_ON ) {
      log( "deleteX509Signature start..." );
    }

    if ( certUniqueID == null ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }

    boolean b = true;
    // Returns false when the certificate has no .sig file.
    if ( isSigned( certUniqueID ) ) {
      String signaturePath = getCertificatePath(
          certUniqueID ) + ".sig";
      File signature = new File( signaturePath );
      if ( signature.exists() ) signature.delete();
    }
    else {
      b = false;
    }
    log( "Firma del certificato " + certUniqueID + " rimossa" );
    if ( DEBUG_ON ) {
      log( "deleteX509Signature end" );
    }
    return b;
  }//deleteX509Signature


  /**
   * Una istanza valida e coerente di CertStore
   * è quella in struttura di memoria. Pertanto se venisse modificato 
   * il file indice senza passare per una operazione di save verrebbe caricata 
   * una istanza non coerente di CertStore.
   * @return vettore unique ID dei certificati contenuti nel CertStore
   * @exception void
   */
  public String[] getCertificates() {
    if ( DEBUG_ON ) {
      log( "getCertificates() start..." );
    }
    // Order follows the Hashtable enumeration and is not defined.
    String[] s = new String[getSize()];
    int i = 0;
    Enumeration e = certificates.keys();
    while ( e.hasMoreElements() ) {
      s[i++] = (String) e.nextElement();
    }
    if ( DEBUG_ON ) {
      log( "getCertificates() end" );
    }
    return s;
  }//getCertificates


  /**
   * restituisce il numero di certificati contenuto nel CertStore
   * @return numero di certificati contenuti nel CertStore
   * @exception void
   */
  public int getSize() {
    return certificates.size();
  }


  /**
   * Una istanza valida e coerente di CertStore
   * è quella in struttura di memoria. Pertanto se venisse modificato 
   * il file indice senza passare per una operazione di save verrebbe caricata 
   * una istanza non coerente di CertStore.
   * @param int un tra i possibili valori: CertStore.SUBJECT_DN,
   * CertStore.EMAIL, CertStore.TYPE, CertStore.KEY_USAGE;
   * @param oggetto contenete informazioni da confrontare
   * @return vettore unique ID dei certificati contenuti nel CertStore; null se
   * la proprietà non è valida
   * @exception void
   */
  public String[] getCertificates( int prop, Object obj ) {
    if ( DEBUG_ON ) {
      log( "getCertificates(prop,value) start..." );
    }

    // prop is used as a position in the property Vector, so it must be one of the four property
    // constants. Values from CERT_PROPS_NUM up return null.
    if ( prop >= CERT_PROPS_NUM ) return null;

    String[] uniqueIDs = new String[getSize()];
    int index = 0;
    Vector infos = null;
    Enumeration e = certificates.keys();
    while ( e.hasMoreElements() ) {

      String certUniqueID = (String) e.nextElement();
      infos = (Vector) certificates.get( certUniqueID );

      Object info = null;

      if ( ( info = infos.elementAt( prop ) ) == null ) {
        // nothing
      }
      else if ( prop == KEY_USAGE ) {
        // A certificate matches only if every flag of its stored key usage equals the flag at the
        // same position in obj. obj must therefore be a boolean[] at least as long as the stored
        // array.
        boolean[] k1 = (boolean[]) info;
        boolean[] k2 = (boolean[]) obj;
        int i = 0;
        for ( i = 0; i < k1.length; i++ ) {
          if ( k1[i] != k2[i] ) {
            break;
          }
        }
        if ( i == k1.length ) {
          uniqueIDs[index++] = certUniqueID;
        }
      }
      else if ( info.equals( obj ) ) {
        uniqueIDs[index++] = certUniqueID;
      }
    }

    // Trims the result to the matches found. For example, 5 certificates with 2 matches give a
    // 2-element array.
    String[] uniqueIDs1 = new String[index];
    for ( int i = 0; i < index; i++ ) {
      uniqueIDs1[i] = uniqueIDs[i];
    }

    if ( DEBUG_ON ) {
      log( "getCertificates(prop,value) end" );
    }
    return uniqueIDs1;
  }//getCertificate


  /**
   * Ritorna il certificato oppure null se il certificato indicato
   * non è  presente nell'indice
   * @param certUniqueID identificativo della richiesta
   * @return X509Certificate
   * @exception viene generata CertStoreException se l'unique ID è null o se
   * il file del certificato non esiste
   */
  public X509Certificate getX509( String certUniqueID ) throws CertStoreException {
    if ( DEBUG_ON ) {
      log( "getX509 start..." );
    }

    if ( certUniqueID == null ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }

    Vector props = null;
    // Returns null for an ID not in the index, but throws REP_CERTIFICATE_NOT_FOUND when the index
    // lists the ID and its file is missing.
    if ( certificates.containsKey( certUniqueID ) ) {
      props = (Vector) certificates.get( certUniqueID );
    }
    else {
      return null;
    }
    String certPath = null;
    // determino file path
    switch ( getCertificateLocation( certUniqueID ) ) {
    case CA: certPath = CADir + certUniqueID;
      break;
    case TRUSTED: certPath = trustedDir + certUniqueID;
      break;
    case UNTRUSTED: certPath = untrustedDir + certUniqueID;
      break;
    }

    // controllo certificato presente nella CertStore
    File f = new File( certPath );
    if ( !f.exists() ) {
      throw new CertStoreException( CertStoreException.REP_CERTIFICATE_NOT_FOUND );
    }
    if ( DEBUG_ON ) {
      log( "getX509 end" );
    }
    return Utils.file2X509( certPath );
  }//getX509


  /**
   * ritorna path del file corrispondente al certificato
   * @return path del certificato; null se il certificato non è presente
   */
  public String getCertificatePath( String certUniqueID ) {
    String path = null;
    if ( DEBUG_ON ) {
      log( "getCertificatePath start..." );
    }
    if ( certUniqueID != null && certificates.containsKey( certUniqueID ) ) {
      String dir = null;
      int loc = getCertificateLocation( certUniqueID );
      if ( loc == CA ) {
        dir = CADir;
      }
      else if ( loc == UNTRUSTED ) {
        dir = untrustedDir;
      }
      else if ( loc == TRUSTED ) {
        dir = trustedDir;
      }
      path = dir + certUniqueID;
    }
    if ( DEBUG_ON ) {
      log( "getCertificatePath end" );
    }
    return path;
  }//getCertificatePath


  /**
   * Ritorna le properties nella datastructures a partire dal certUniqueID
   * @param certUniqueID identificativo della richiesta
   * @return Vector certificate properties
   * @exception void 
   */
  public Vector getInfos( String certUniqueID ) {
    Vector props = null;
    if ( DEBUG_ON ) {
      log( "getInfos start..." );
    }
    if ( certUniqueID != null && certificates.containsKey( certUniqueID ) ) {
      props = (Vector) certificates.get( certUniqueID );
    }
    if ( DEBUG_ON ) {
      log( "getInfos end" );
    }
    return props;
  }//getInfos


  /**
   * Questo metodo controlla solo la effettiva presenza del certificato nell'insieme
   * dei certificati del CertStore.
   * Nulla garantisce sulla memorizzazione del certificato in formato x509
   * (esistenza del certificato in formato X509 su disco).
   * @return true se il certificato è presente nell'indice; false altrimenti
   * @exception void
   */
  public boolean containsCertificate( String certUniqueID ) {
    if ( certUniqueID == null ) return false;
    return certificates.containsKey( certUniqueID );
  }//containsCertificate


  /**
   * Ritorna il soggetto del certificato a partire dal certUniqueID
   * @param certUniqueID identificativo della richiesta
   * @return Subject Distinguished Name
   * @exception void 
   */
  public String getCertificateSubject( String certUniqueID ) {
    if ( DEBUG_ON ) {
      log( "getCertificateSubject start..." );
    }
    String subject = null;
    if ( certUniqueID != null ) {
      if ( certificates.containsKey( certUniqueID ) ) {
        subject = (String) ( (Vector) certificates.get( certUniqueID ) ).get( SUBJECT_DN );
      }
    }
    if ( DEBUG_ON ) {
      log( "getCertificateSubject end" );
    }
    return subject;
  }//getCertificateSubject


  /**
   * Ritorna la email del soggetto del certificato a partire dal certUniqueID
   * @param certUniqueID identificativo della richiesta
   * @return email
   * @exception void 
   */
  public String getCertificateEmail( String certUniqueID ) {
    if ( DEBUG_ON ) {
      log( "getCertificateEmail start..." );
    }
    String email = null;
    if ( certUniqueID != null ) {
      if ( certificates.containsKey( certUniqueID ) ) {
        email = (String) ( (Vector) certificates.get( certUniqueID ) ).get( EMAIL );
      }
    }
    if ( DEBUG_ON ) {
      log( "getCertificateEmail end" );
    }
    return email;
  }//getCertificateEmail


  /**
   * Ritorna la key usage a partire dal certUniqueID
   * @param certUniqueID identificativo della richiesta
   * @return boolean[]
   * @exception void 
   */
  public boolean[] getCertificateKeyUsage( String certUniqueID ) {
    if ( DEBUG_ON ) {
      log( "getCertificateKeyUsage start..." );
    }
    boolean[] keyUsage = null;
    if ( certUniqueID != null ) {
      if ( certificates.containsKey( certUniqueID ) ) {
        keyUsage = (boolean[]) ( (Vector) certificates.get( certUniqueID ) ).get( KEY_USAGE );
      }
    }
    if ( DEBUG_ON ) {
      log( "getCertificateKeyUsage end" );
    }
    return keyUsage;
  }//getCertificateKeyUsage


  /**
   * Ritorna la collocazione del certificato a partire dal certUniqueID
   * @param certUniqueID identificativo della richiesta
   * @return CA, TRUSTED o UNTRUSTED; -1 se il certificato non è presente
   * @exception void 
   */
  public int getCertificateLocation( String certUniqueID ) {
    if ( DEBUG_ON ) {
      log( "getCertificateLocation start..." );
    }
    int loc = -1;
    if ( certUniqueID != null ) {
      if ( certificates.containsKey( certUniqueID ) ) {
        loc = ( (Integer) ( (Vector) certificates.get( certUniqueID ) ).get( TYPE ) ).intValue();
      }
    }
    if ( DEBUG_ON ) {
      log( "getCertificateLocation end" );
    }
    return loc;
  }//getCertificateLocation


  /**
   * calcola l'hash della stringa passata come parametro e restituisce la
   * stringa esadecimale rappresentativa dell'hash appena calcolato
   * @param stringa da cui calcolare l'hash
   * @return stringa che rappresenta l'hash calcolato; null se il parametro passato è null
   * oppure null se il calcolo dell'hash fallisce
   */
  public String getCRLuniqueID( String inputCrl ) {

    if ( inputCrl == null ) return null;
    // String.getBytes uses the platform default charset, so the same CRL text can give different
    // IDs under different default encodings.
    byte[] hash = Utils.makeHash( inputCrl.getBytes(), "SHA1" );
    if ( hash == null ) return null;
    return Utils.toString( hash );
  }


  /**
   * aggiunge la CRL corrispondente al codice (hash) al repository delle CRL
   * @param stringa corrispondente al codice (hash) della CRL da aggiungere
   * @return true se e solo se l'operazione è andata a buon fine
   * @exception viene generata CertStoreException quando un parametro passato è null
   */
  public boolean addCRL( String crlUniqueID, byte[] bin )
  throws CertStoreException {

    if ( DEBUG_ON ) {
      log( "addCRL start... " );
    }

    if ( ( crlUniqueID == null ) || ( bin == null ) ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }

    boolean status = Utils.buf2File( bin, crlDir + crlUniqueID );

    if ( status ) {
      log( "Aggiunta CRL " + crlUniqueID );
    }
    else {
      log( "Errore nell'aggiunta della CRL " + crlUniqueID );
    }
    if ( DEBUG_ON ) {
      log( "addCRL end" );
    }
    return status;
  }//addCRL


  /**
   * restituisce la CRL corrispondente al codice (hash) dato come parametro
   * @param stringa corrispondente al codice (hash) della CRL che vogliamo ottenere
   * @return array di byte corrispondente alla CRL
   * @exception viene generata CertStoreException quando il parametro passato è null
   * o non corrisponde a nessuna CRL presente nella CertStore
   */
  public byte[] getCRL( String crlUniqueID )
  throws CertStoreException {

    if ( crlUniqueID == null ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }

    File crlFile = new File( crlDir + crlUniqueID );
    if ( !crlFile.exists() ) {
      throw new CertStoreException( CertStoreException.REP_CANNOT_FIND_SUCH_CRL );
    }

    return Utils.file2Buf( crlDir + crlUniqueID );
  }//getCRL


  /**
   * cancella la CRL corrispondente al codice (hash) passato come parametro dalla CertStore
   * @param stringa corrispondente al codice (hash) della CRL da cancellare
   * @return true se la CRL esisteva; false altrimenti
   * @exception viene generata CertStoreException quando il parametro passato è null
   */
  public boolean deleteCRL( String crlUniqueID )
  throws CertStoreException {

    if ( DEBUG_ON ) {
      log( "deleteCRL start... " );
    }

    if ( crlUniqueID == null ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }
    boolean b = true;
    File f = new File( crlDir + crlUniqueID );
    if ( f.exists() ) { f.delete(); }
    else {
      b = false;
    }
    log( "Rimossa CRL " + crlUniqueID );

    if ( DEBUG_ON ) {
      log( "deleteCRL end" );
    }
    return b;
  }//deleteCRL


  /**
   * Crea l'istanza del controllo di integità del CertStore. In questo caso il provider
   * per il controllo di ìntegrità è la smart card.
   * @param certX509 certificato del proprietario del CertStore associato alla smartCard
   * @param scName nome del driver per l'accesso alla smart card
   * @return void
   * @exception viene generata CertStoreException se si verifica un errore nella
   * creazione dell'istanza del controllore di integrità da smart card
   */
  public void setSmartCardIntegrityController( byte[] certX509, String scName )
  throws CertStoreException {
    if ( DEBUG_ON ) {
      log( "setSmartCardIntegrityController start.." );
    }

    if ( ( certX509 == null ) || ( scName == null ) ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }

    integrityControlType = SMARTCARD;
    try {
      integrityController = new SmartCardIntegrityController( certX509, scName );
    }
    catch ( IntegrityControllerException e ) {
      switch ( e.getErrorNumber() ) {
      case IntegrityControllerException.ICE_NULL_PARAMETER:
        throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
      case IntegrityControllerException.ICE_INVALID_PKEY_CERTSTORE_TYPE:
        throw new CertStoreException( CertStoreException.REP_INVALID_PKEY_CERTSTORE_TYPE );
      }
    }
    initialized = true;
    log( "Inizializzato controllo integrità con smart card" );

    if ( DEBUG_ON ) {
      log( "setSmartCardIntegrityController end" );
    }
  }


  /**
   * Crea l'istanza del controllo di integità del CertStore. In questo caso il provider
   * per il controllo di ìntegrità è un modulo HMAC basato sulla password.
   * @param void
   * @return void
   */
  public void setHmacIntegrityController() throws CertStoreException {

    if ( DEBUG_ON ) {
      log( "setHmacIntegrityController start.." );
    }

    integrityControlType = MAC;
    integrityController = new HmacIntegrityController();

    initialized = true;

    log( "Inizializzato controllo integrità con MAC" );

    if ( DEBUG_ON ) {
      log( "setHmacIntegrityController end" );
    }
  }


  /**
   * Ritorna true se il certificato appartiene all'utente che gestisce il CertStore;
   * il controllo viene effettuato in base al tipo di controllo di integrità
   * @param certX509 certificato del client di cui si vuole verificare l'appartenenza al CertStore 
   * @return true o false
   * @exception viene generata CertStoreException se si verifica un errore nella 
   * verifica del certificato
   */
  public boolean verifyOwnership( IntPassword password, byte[] certX509 )
  throws CertStoreException {

    boolean status = false;

    if ( certX509 == null ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }
    if ( !initialized ) {
      throw new CertStoreException( CertStoreException.REP_INTEGRITY_CONTROLLER_NOT_FOUND );
    }

    // Only the SMARTCARD and MAC branches can yield true; for any other control type the result is
    // false.
    if ( integrityControlType == SMARTCARD ) {
      status = verifyOwnerCertificateIntegrity( certX509 );
    }
    else if ( integrityControlType == MAC ) {
      status = verifyOwnerChallengeIntegrity( password, certX509 );
    }
    else if ( integrityControlType == KEYSTORE ) {
      status = verifyOwnerPassword( password );
    }
    log( "Verifica proprietario del CertStore effettuata; esito = " + status );
    return status;
  }//verifyOwnership


  /**
   * Se il tipo del controllo di integrità è coerente e la verifica della password
   * è andata a buon fine ritorna true se il certificato appartiene all'utente che 
   * gestisce il CertStore; false altrimenti.
   * @param certX509 certificato del client di cui si vuole verificare l'appartenenza al CertStore 
   * @param pin PIN o password associata al CertStore
   * @return true o false
   * @exception viene generata CertStoreException se si verifica un errore nella 
   * verifica del certificato
   */
  public boolean verifyOwnership( String pin, byte[] certX509 )
  throws CertStoreException {

    boolean status = false;

    if ( certX509 == null ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }
    if ( !initialized ) {
      throw new CertStoreException( CertStoreException.REP_INTEGRITY_CONTROLLER_NOT_FOUND );
    }

    if ( integrityControlType == SMARTCARD ) {
      status = verifyOwnerCertificateIntegrity( certX509 );
    }
    else if ( integrityControlType == MAC ) {
      status = verifyOwnerChallengeIntegrity( pin, certX509 );
    }
    else if ( integrityControlType == KEYSTORE ) {
      status = verifyOwnerPassword( pin );
    }
    log( "Verifica proprietario del CertStore effettuata; esito = " + status );
    return status;
  }//verifyOwnership


  /**
   * Verifica la corrispondenza tra il certificato e la chiave privata a bordo
   * della smart card
   * @param password fornisce il PIN della smart card
   * @return true o false
   * @exception viene generata CertStoreException se il controllo di integrità
   * non è su smart card o se la firma fallisce
   */
  public boolean smartCardCertificateMatching( IntPassword password ) throws CertStoreException {

    boolean matches = false;

    if ( ( integrityControlType != SMARTCARD ) || ( integrityController == null ) ) {
      throw new CertStoreException( CertStoreException.REP_IC_IS_NOT_SMART_SCARD );
    }
    else {

      // Fixed data is signed with the card and then checked by the controller with no PIN. matches
      // is true only if the controller accepts the signature the card just made.
      String challenge = "Acme.example";
      byte[] buffer = new String( challenge ).getBytes();
      byte[] signature = null;

      boolean repeat = true;
      while ( repeat ) {
        String pin = null;
        password.init();
        pin = password.getPassword();
        try {
          if ( pin != null ) {
            signature = integrityController.sign( buffer, pin );
            repeat = false;
          }
          else {
            password.destroy();
            throw new CertStoreException( CertStoreException.REP_ABORT );
          }
        }
        catch ( IntegrityControllerException ex ) {
          if ( ex.getErrorNumber() != IntegrityControllerException.ICE_PASSWORD_ERROR ) {
            password.destroy();
            throw new CertStoreException( CertStoreException.REP_SMART_CARD_ACCESS_ERROR );
          }
          else {
            password.passwordError();
            repeat = true;
          }
        }
        password.destroy();
        pin = null;
      }

      try {
        matches = integrityController.verify( buffer, signature, null );
      }
      catch ( IntegrityControllerException ex ) {
        matches = false;
      }
    }
    log( "Verifica della corrispondenza tra il certificato\n\t\t\tdel proprietario e la chiave privata sulla smart card effettuata; esito = " + matches );
    return matches;
  }//smartCardCertificateMatching


  /**
   * Verifica la corrispondenza tra il certificato e la chiave privata a bordo
   * della smart card
   * @param pin PIN della smart card
   * @return true o false
   * @exception viene generata CertStoreException se il controllo di integrità
   * non è su smart card, se il PIN è null o errato o se la firma fallisce
   */
  public boolean smartCardCertificateMatching( String pin ) throws CertStoreException {

    boolean matches = false;

    if ( ( integrityControlType != SMARTCARD ) || ( integrityController == null ) ) {
      throw new CertStoreException( CertStoreException.REP_IC_IS_NOT_SMART_SCARD );
    }
    else {

      String challenge = "Acme.example";
      byte[] buffer = new String( challenge ).getBytes();
      byte[] signature = null;

      try {
        if ( pin != null ) {
          signature = integrityController.sign( buffer, pin );
        }
        else {
          throw new CertStoreException( CertStoreException.REP_ABORT );
        }
      }
      catch ( IntegrityControllerException ex ) {
        // A wrong PIN is reported as REP_INVALID_PASSWORD_ERROR here, instead of being asked again
        // as in the IntPassword variant.
        if ( ex.getErrorNumber() == IntegrityControllerException.ICE_PASSWORD_ERROR ) {
          throw new CertStoreException( CertStoreException.REP_INVALID_PASSWORD_ERROR );
        }
        else {
          throw new CertStoreException( CertStoreException.REP_SMART_CARD_ACCESS_ERROR );
        }
      }

      try {
        matches = integrityController.verify( buffer, signature, null );
      }
      catch ( IntegrityControllerException ex ) {
        matches = false;
      }
    }
    log( "Verifica della corrispondenza tra il certificato\n\t\t\tdel proprietario e la chiave privata sulla smart card effettuata; esito = " + matches );
    return matches;
  }//smartCardCertificateMatching


  /**
   * Verifica se il certificato si trova sulla smart card
   * @param certX509 certificato
   * @param scName nome della smart card
   * @return vero se il certificato si trova sulla smart card
   * @exception viene generata CertStoreException se il controllo di integrità
   * non è su smart card o se l'accesso alla smart card fallisce
   */
  public boolean isThisCertificateOnSmartCard( byte[] certX509, String scName )
  throws CertStoreException {

    boolean matches = false;
    if ( ( integrityControlType != SMARTCARD )
        || ( integrityController == null ) ) {
      throw new CertStoreException( CertStoreException.REP_IC_IS_NOT_SMART_SCARD );
    }
    else {
      SmartCardReader smartCardReader = null;
      SmartCard smartCard = null;
      try {
        smartCardReader = new SmartCardReader( scName );
        smartCard = smartCardReader.getSmartCard( 0 );
        if ( smartCard.isPresent() ) {
          smartCard.open( false, true );
          SmartCardObject scos[] = smartCard.getObjects();
          if ( scos != null ) {
            for ( int i = 0; i < scos.length; i++ ) {
              if ( scos[i].getClassType() == SmartCardObject.CERTIFICATE.intValue() ) {
                if ( java.util.Arrays.equals( certX509, scos[i].getValue() ) ) {
                  matches = true;
                  break;
                }
              }
            }
          }
          smartCard.close();
        }
      }
      catch ( Exception ex ) {
        if ( smartCard != null ) {
          smartCard.close();
        }
        throw new CertStoreException( CertStoreException.REP_SMART_CARD_ACCESS_ERROR );
      }
    }
    return matches;
  }//isThisCertificateOnSmartCard


  /**
   * Verifica della password del proprietario; non implementata, restituisce sempre false
   */
  private boolean verifyOwnerPassword( IntPassword password ) {
    boolean status = false;
    return status;
  }//verifyOwnerPassword


  /**
   * Verifica della password del proprietario; non implementata, restituisce sempre false
   */
  private boolean verifyOwnerPassword( String pin ) {
    boolean status = false;
    return status;
  }//verifyOwnerPassword


  /**
   * Checks owner.sig, written by the smart card constructor, against the certificate bytes given.
   * No PIN is used for this check.
   */
  private boolean verifyOwnerCertificateIntegrity( byte[] certX509 )
  throws CertStoreException {

    if ( DEBUG_ON ) {
      log( "verifyOwnerCertificateIntegrity start.." );
    }

    if ( certX509 == null ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }

    boolean status = false;
    byte[] signature = null;

    if ( !initialized ) {
      throw new CertStoreException( CertStoreException.REP_INTEGRITY_CONTROLLER_NOT_FOUND );
    }

    signature = Utils.file2Buf( ownerSignaturePath );
    if ( signature == null ) {
      throw new CertStoreException( CertStoreException.REP_CANNOT_FIND_CERTSTORE_SIGNATURE );
    }

    try {
      status = integrityController.verify( certX509, signature, null );
    }
    catch ( IntegrityControllerException e ) {
      status = false;
    }
    log( "Verifica della firma del proprietario sul CertStore (SMART CARD) effettuata; esito = " + status );

    if ( DEBUG_ON ) {
      log( "verifyOwnerCertificateIntegrity end" );
    }

    return status;

  }//verifyOwnerCertificateIntegrity


  /**
   * Checks the MAC in owner.sig over the given bytes with the user's PIN. This mirrors the MAC
   * constructor, which signed the key bytes with that PIN.
   */
  private boolean verifyOwnerChallengeIntegrity( IntPassword password, byte[] challenge )
  throws CertStoreException {

    if ( DEBUG_ON ) {
      log( "verifyOwnerChallengeIntegrity start.." );
    }

    boolean status = false;
    byte[] signature = null;

    if ( !initialized ) {
      throw new CertStoreException( CertStoreException.REP_INTEGRITY_CONTROLLER_NOT_FOUND );
    }

    signature = Utils.file2Buf( ownerSignaturePath );
    if ( signature == null ) {
      throw new CertStoreException( CertStoreException.REP_CANNOT_FIND_CERTSTORE_SIGNATURE );
    }
    String pin = null;
    password.init();
    pin = password.getPassword();
    if ( pin == null ) {
      throw new CertStoreException( CertStoreException.REP_ABORT );
    }
    try {
      status = integrityController.verify( challenge, signature, pin );
    }
    catch ( IntegrityControllerException e ) {
      status = false;
    }
    password.destroy();
    pin = null;
    if ( DEBUG_ON ) {
      log( "verifyOwnerChallengeIntegrity end" );
    }
    log( "Verifica della firma del proprietario sul CertStore (MAC) effettuata; esito = " + status );
    return status;
  }//verifyOwnerChallengeIntegrity


  private boolean verifyOwnerChallengeIntegrity( String pin, byte[] challenge )
  throws CertStoreException {

    if ( DEBUG_ON ) {
      log( "verifyOwnerChallengeIntegrity start.." );
    }

    boolean status = false;
    byte[] signature = null;

    if ( !initialized ) {
      throw new CertStoreException( CertStoreException.REP_INTEGRITY_CONTROLLER_NOT_FOUND );
    }

    signature = Utils.file2Buf( ownerSignaturePath );
    if ( signature == null ) {
      throw new CertStoreException( CertStoreException.REP_CANNOT_FIND_CERTSTORE_SIGNATURE );
    }
    if ( pin == null ) {
      throw new CertStoreException( CertStoreException.REP_ABORT );
    }
    try {
      status = integrityController.verify( challenge, signature, pin );
    }
    catch ( IntegrityControllerException e ) {
      status = false;
    }
    finally {
      pin = null;
    }
    if ( DEBUG_ON ) {
      log( "verifyOwnerChallengeIntegrity end" );
    }
    log( "Verifica della firma del proprietario sul CertStore (MAC) effettuata; esito = " + status );
    return status;
  }//verifyOwnerChallengeIntegrity


  /**
   * Ritorna true se esiste nella CertStore il file (.sig) contenente la firma
   * digitale per il certificato richiesto; false altrimenti.
   * @param certUniqueID identificativo del certificato
   */
  public boolean isSigned( String certUniqueID ) {
    File signed = new File(
        getCertificatePath( certUniqueID ) + ".sig" );
    return ( signed.exists() );
  }//isSigned


  /**
   * Firma un certificato qualsiasi presente nella CertStore:
   * questa operazione è permessa solo se il controllo di integrità è inizializzato.
   * La firma viene salvata nel file .sig associato al certificato.
   * @param certUniqueID identificativo del certificato
   * @param password fornisce il PIN del client
   * @return true se la firma è andata a buon fine; false altrimenti
   * @exception viene generata CertStoreException se il certificato è null o
   * se la CertStore non dispone di controllo di integrità o il CertStore
   * non contiene un certificato con il certUniqueID specificato o se il certificato
   * è già stato firmato.
   */
  public boolean signCertificate( String certUniqueID, IntPassword password )
  throws CertStoreException {

    if ( DEBUG_ON ) {
      log( "signCertificate start... " + certUniqueID );
    }

    boolean status = true;
    String pin = null;

    if ( !initialized ) {
      throw new CertStoreException( CertStoreException.REP_INTEGRITY_CONTROLLER_NOT_FOUND );
    }
    if ( certUniqueID == null ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }

    String certificatePath = null;
    byte[] signature = null;
    if ( certificates.containsKey( certUniqueID ) ) {
      certificatePath = getCertificatePath( certUniqueID );
      // An existing .sig blocks re-signing with REP_SIGNATURE_ALREADY_EXISTS; deleteX509Signature
      // has to remove it first.
      File signFile = new File( certificatePath + ".sig" );
      // se il certificato risulta già firmato
      if ( signFile.exists() ) {
        throw new CertStoreException( CertStoreException.REP_SIGNATURE_ALREADY_EXISTS );
      }

      // signing certificate
      X509Certificate cert = null;
      byte[] certBinary = null;
      try {
        cert = Utils.file2X509( certificatePath );
        certBinary = cert.toByteArray();
      }
      catch ( Exception ex ) {
        throw new CertStoreException( CertStoreException.REP_CANNOT_READ_CERT_FILE );
      }

      // Same retry rule as the smart card constructor: a wrong PIN asks again, a null PIN or any
      // other error ends the call.
      boolean repeat = true;
      while ( repeat ) {
        pin = null;
        password.init();
        pin = password.getPassword();

        try {
          if ( pin != null ) {
            signature = integrityController.sign( certBinary, pin );
            repeat = false;
          }
          else {
            password.destroy();
            throw new CertStoreException( CertStoreException.REP_ABORT );
          }
        }
        catch ( IntegrityControllerException ex ) {
          if ( ex.getErrorNumber() != IntegrityControllerException.ICE_PASSWORD_ERROR ) {
            password.destroy();
            throw new CertStoreException( CertStoreException.REP_SMART_CARD_ACCESS_ERROR );
          }
          else {
            password.passwordError();
            repeat = true;
          }
        }
        password.destroy();
        pin = null;
      }

      if ( signature != null ) {
        if ( !Utils.buf2File(
            signature, certificatePath + ".sig" ) ) {
          status = false;
        }
      }
    }
    else {
      if ( DEBUG_ON ) {
        log( "il CertStore non contiene il certificato " + certUniqueID );
      }
      throw new CertStoreException( CertStoreException.REP_CERTIFICATE_NOT_FOUND );
    }
    if ( DEBUG_ON ) {
      log( "signCertificate end " + certUniqueID );
    }
    log( "Firma del certificato " + certUniqueID + "; esito = " + status );
    return status;
  }//signCertificate


  /**
   * Firma un certificato qualsiasi presente nella CertStore: questa operazione 
   * è permessa solo se il controllo di integrità è inizializzato.
   * La firma viene salvata nel file .sig associato al certificato.
   * @param certUniqueID identificativo del certificato
   * @param pin PIN del client
   * @return true se la firma è andata a buon fine; false altrimenti
   * @exception viene generata CertStoreException se il certificato è null o
   * se la CertStore non dispone di controllo di integrità o il CertStore
   * non contiene un certificato con il certUniqueID specificato o se il certificato
   * è già stato firmato.
   */
  public boolean signCertificate( String certUniqueID, String pin )
  throws CertStoreException {

    if ( DEBUG_ON ) {
      log( "signCertificate start... " + certUniqueID );
    }

    boolean status = true;

    if ( !initialized ) {
      throw new CertStoreException( CertStoreException.REP_INTEGRITY_CONTROLLER_NOT_FOUND );
    }
    if ( certUniqueID == null ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }

    String certificatePath = null;
    byte[] signature = null;
    if ( certificates.containsKey( certUniqueID ) ) {
      certificatePath = getCertificatePath( certUniqueID );
      File signFile = new File( certificatePath + ".sig" );
      // se il certificato risulta già firmato
      if ( signFile.exists() ) {
        throw new CertStoreException( CertStoreException.REP_SIGNATURE_ALREADY_EXISTS );
      }

      // signing certificate
      X509Certificate cert = null;
      byte[] certBinary = null;
      try {
        cert = Utils.file2X509( certificatePath );
        certBinary = cert.toByteArray();
      }
      catch ( Exception ex ) {
        throw new CertStoreException( CertStoreException.REP_CANNOT_READ_CERT_FILE );
      }

      try {
        if ( pin != null ) {
          signature = integrityController.sign( certBinary, pin );
        }
        else {
          throw new CertStoreException( CertStoreException.REP_ABORT );
        }
      }
      catch ( IntegrityControllerException ex ) {
        // A wrong PIN is reported as REP_INVALID_PASSWORD_ERROR with no retry.
        if ( ex.getErrorNumber() == IntegrityControllerException.ICE_PASSWORD_ERROR ) {
          throw new CertStoreException( CertStoreException.REP_INVALID_PASSWORD_ERROR );
        }
        else {
          throw new CertStoreException( CertStoreException.REP_SMART_CARD_ACCESS_ERROR );
        }
      }

      if ( signature != null ) {
        if ( !Utils.buf2File(
            signature, certificatePath + ".sig" ) ) {
          status = false;
        }
      }
    }
    else {
      if ( DEBUG_ON ) {
        log( "il CertStore non contiene il certificato " + certUniqueID );
      }
      throw new CertStoreException( CertStoreException.REP_CERTIFICATE_NOT_FOUND );
    }
    if ( DEBUG_ON ) {
      log( "signCertificate end " + certUniqueID );
    }
    log( "Firma del certificato " + certUniqueID + "; esito = " + status );
    return status;
  }//signCertificate


  /**
   * Verifica la firma digitale associata al certificato.
   * @param certUniqueID identificativo del certificato
   * @param password fornisce il PIN dell'utente
   * @return true se la firma è valida; false altrimenti
   * @exception viene generata CertStoreException se il certificato è null o
   * se la CertStore non dispone di controllo di integrità o il CertStore
   * non contiene un certificato con il certUniqueID specificato o se non esiste la firma
   * sul certificato
   */
  public boolean verifyCertificateSignature( String certUniqueID, IntPassword password )
  throws CertStoreException {

    if ( DEBUG_ON ) {
      log( "verifyCertificateSignature start... " + certUniqueID );
    }

    boolean status = true;
    String pin = null;

    if ( !initialized ) {
      throw new CertStoreException( CertStoreException.REP_INTEGRITY_CONTROLLER_NOT_FOUND );
    }
    if ( ( certUniqueID == null )
        && !( integrityControlType == SMARTCARD && password != null ) ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }

    if ( certificates.containsKey( certUniqueID ) ) {
      if ( !isSigned( certUniqueID ) ) {
        throw new CertStoreException( CertStoreException.REP_NO_SIGNATURE );
      }
      else {
        String certificatePath = getCertificatePath( certUniqueID );
        String signaturePath = certificatePath + ".sig";
        byte[] certBinary = null;
        byte[] signature = null;
        try {
          certBinary = Utils.file2Buf( certificatePath );
          signature = Utils.file2Buf( signaturePath );
        }
        catch ( Exception ex ) {
          throw new CertStoreException( CertStoreException.REP_CANNOT_READ_CERT_FILE );
        }
        // verifying signature
        if ( integrityControlType != SMARTCARD ) {
          password.init();
          pin = password.getPassword();
          password.destroy();
          if ( pin == null ) {
            throw new CertStoreException( CertStoreException.REP_ABORT );
          }
        }
        try {
          status = integrityController.verify( certBinary, signature, pin );
        }
        catch ( IntegrityControllerException e ) {
          status = false;
        }
      }
    }
    else {
      if ( DEBUG_ON ) {
        log( "il CertStore non contiene il certificato " + certUniqueID );
      }
      throw new CertStoreException( CertStoreException.REP_CERTIFICATE_NOT_FOUND );
    }
    if ( DEBUG_ON ) {
      log( "verifyCertificateSignature end " + certUniqueID );
    }
    log( "Verifica della firma sul certificato "
      + certUniqueID + " effettuata; esito = " + status );
    return status;
  }// verify


  /**
   * Verifica la firma digitale associata al certificato.
   * @param certUniqueID identificativo del certificato
   * @param pin PIN dell'utente
   * @return true se la firma è valida; false altrimenti
   * @exception viene generata CertStoreException se il certificato è null o
   * se la CertStore non dispone di controllo di integrità o il CertStore
   * non contiene un certificato con il certUniqueID specificato o se non esiste la firma
   * sul certificato
   */
  public boolean verifyCertificateSignature( String certUniqueID, String pin )
  throws CertStoreException {

    if ( DEBUG_ON ) {
      log( "verifyCertificateSignature start... " + certUniqueID );
    }

    boolean status = true;

    if ( !initialized ) {
      throw new CertStoreException( CertStoreException.REP_INTEGRITY_CONTROLLER_NOT_FOUND );
    }
    // pin may be null only under SMARTCARD control.
    if ( ( certUniqueID == null )
        || ( integrityControlType != SMARTCARD && pin == null ) ) {
      throw new CertStoreException( CertStoreException.REP_NULL_PARAMETER );
    }

    if ( certificates.containsKey( certUniqueID ) ) {
      if ( !isSigned( certUniqueID ) ) {
        throw new CertStoreException( CertStoreException.REP_NO_SIGNATURE );
      }
      else {
        String certificatePath = getCertificatePath( certUniqueID );
        String signaturePath = certificatePath + ".sig";
        byte[] certBinary = null;
        byte[] signature = null;
        try {
          certBinary = Utils.file2Buf( certificatePath );
          signature = Utils.file2Buf( signaturePath );
        }
        catch ( Exception ex ) {
          throw new CertStoreException( CertStoreException.REP_CANNOT_READ_CERT_FILE );
        }
        // verifying signature

        try {
          status = integrityController.verify( certBinary, signature, pin );
        }
        catch ( IntegrityControllerException e ) {
          status = false;
        }
      }
    }
    else {
      if ( DEBUG_ON ) {
        log( "il CertStore non contiene il certificato " + certUniqueID );
      }
      throw new CertStoreException( CertStoreException.REP_CERTIFICATE_NOT_FOUND );
    }
    if ( DEBUG_ON ) {
      log( "verifyCertificateSignature end " + certUniqueID );
    }
    log( "Verifica della firma sul certificato "
      + certUniqueID + " effettuata; esito = " + status );
    return status;
  }// verify
}//CertStore
