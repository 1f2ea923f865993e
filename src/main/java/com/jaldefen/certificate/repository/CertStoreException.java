/*
 * Defines the checked exception for certificate-store failures, carrying an integer error code
 * instead of a message string. getMessage overrides the inherited one and works out the text on
 * each call by using the code as an index into the messages array. A code at or above the array
 * length gets a generic "System error" text that includes the number. Callers pick one of the
 * public constants and can read the code back with getErrorNumber.
 */
package com.jaldefen.certificate.repository;

/**
 * Questa classe rappresenta le eccezioni lanciate dalle classi che si occupano
 * della gestione dei certificati.
 */
public class CertStoreException extends Exception {

    /**
     * Each code here is also the index of its text in messages: the values run from 0 to 33 with
     * no gaps. A new code must take the next value, and its text must be added at that same
     * position in the array. REP_NULL is code 0 and maps to an empty string, so getMessage returns
     * "" for it.
     */
    public final static int REP_NULL = 0;
    public final static int REP_ERROR = 1;
    public final static int REP_MALFORMED = 2;
    public final static int REP_CANNOT_LOAD_CERTSTORE = 3;
    public final static int REP_CANNOT_SAVE_CERTSTORE = 4;
    public final static int REP_CANNOT_LOCK_CERTSTORE = 5;
    public final static int REP_CANNOT_UNLOCK_CERTSTORE = 6;
    public final static int REP_NO_CERTSTORE_LOADED = 7;
    public final static int REP_NULL_PARAMETER = 8;
    public final static int REP_CERTSTORE_EXISTS = 9;
    public final static int REP_CANNOT_CREATE_CERTSTORE = 10;
    public final static int REP_UNIQUEID_ERROR = 11;
    public final static int REP_BAD_CERTIFICATE_FORMAT = 12;
    public final static int REP_CANNOT_ADD_CERT_FILE = 13;
    public final static int REP_CANNOT_READ_CERT_FILE = 14;
    public final static int REP_INVALID_CERT_DIRECTORY = 15;
    public final static int REP_CANNOT_CREATE_LOG_FILE = 16;
    public final static int REP_INVALID_PKEY_CERTSTORE_TYPE = 17;
    public final static int REP_CERTIFICATE_DOESNTMATCH_PRIVATEKEY = 18;
    public final static int REP_SMART_CARD_ACCESS_ERROR = 19;
    public final static int REP_CANNOT_SIGN_USER_CERTIFICATE = 20;
    public final static int REP_INTEGRITY_CONTROLLER_NOT_FOUND = 21;
    public final static int REP_SIGNATURE_VERIFICATION_ERROR = 22;
    public final static int REP_INVALID_KEY = 23;
    public final static int REP_CERTIFICATE_NOT_FOUND = 24;
    public final static int REP_CANNOT_FIND_CERTSTORE_SIGNATURE = 25;
    public final static int REP_ABORT = 26;
    public final static int REP_SIGNATURE_ALREADY_EXISTS = 27;
    public final static int REP_NO_SIGNATURE = 28;
    public final static int REP_CANNOT_SIGN_OWNER_CHALLENGE = 29;
    public final static int REP_IC_IS_NOT_SMART_SCARD = 30;
    public final static int REP_CANNOT_WRITE_CONFIG_FILE = 31;
    public final static int REP_CANNOT_FIND_SUCH_CRL = 32;
    public final static int REP_INVALID_PASSWORD_ERROR = 33;

    /**
     * The only state this exception holds is this code, which the constructor sets. Every later
     * call to getMessage or getErrorNumber reads it.
     */
    private int errorNumber;
    /**
     * There are 34 entries, for indices 0 to 33, in the same order as the constants above. For
     * example, REP_CANNOT_LOCK_CERTSTORE is 5, which selects "an error occurred while locking
     * CertStore". Reordering or removing an entry would give other codes the wrong text.
     */
    private String[] messages = {"",
                                 "error",
                                 "CertStore does not exists or is malformed",
                                 "an error occurred while reading index file",
                                 "an error occurred while writing index file",
                                 "an error occurred while locking CertStore",
                                 "cannot unlock CertStore; (cannot delete index.lock)",
                                 "no certificates CertStore loaded",
                                 "null parameter error",
                                 "cannot create CertStore; the root directory must be empty",
                                 "an error occurred while creating a new CertStore",
                                 "an error occured while getting an unique identifier for the certificate",
                                 "cannot read the certificate; bad x509 format",
                                 "an error occurred while writing the certificate file",
                                 "an error occurred while reading the certificate file",
                                 "directory invalid",
                                 "cannot create the log file as requested",
                                 "the given CertStore type for the private key is unknown",
                                 "the given certificate does not match the specified private key",
                                 "an error occurred while accessing the smart card",
                                 "cannot sign the owner certificate",
                                 "no integrity controller is active for this CertStore",
                                 "an error occurred while verifing the signature",
                                 "the key used is invalid",
                                 "given certificate cannot be found in this CertStore",
                                 "no signature file available for this CertStore",
                                 "the operation requested is aborted",
                                 "a signature already exists for given certificate",
                                 "no signature available for the given certificate",
                                 "an error occurred while doing MAC of owner challenge",
                                 "operation request that smart card based integrity contoller has been activated",
                                 "cannot write the config file for the CertStore",
                                 "cannot find crl with the specified name in this CertStore",
                                 "the given password is incorrect"
    };

    /**
    * Costruttore.
    * @param n errorNumber associato all'eccezione
    */
    public CertStoreException(int n) {
        // The constructor does not check the code. A value outside the table is stored as it is
        // and handled only later, when getMessage looks it up.
        errorNumber = n;
    }

    /** Restituisce il messaggio associato all'eccezione */
    public String getMessage() {
        // Codes are checked against the length of the array before it is indexed. For example,
        // code 33 returns "the given password is incorrect", while code 40 returns "System error :
        // error code = 40".
        if (errorNumber >= messages.length)
            return "System error : error code = "+errorNumber;
        else if (messages[errorNumber] == null)
            return "System error : error code not found. Error Number = "+errorNumber;
        else
            return messages[errorNumber];
    }

    /** Restituisce l'errorNumber associato all'eccezione*/
    public int getErrorNumber() {return errorNumber; }
}
