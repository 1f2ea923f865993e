/*
 * Defines the checked exception for integrity-controller failures, using the same pattern as
 * CertStoreException. An integer code is stored, and getMessage uses it to look up a text in a
 * messages array. A code past the end of the array falls back to a generic "System error" text.
 */
package com.jaldefen.certificate.repository;

public class IntegrityControllerException extends Exception {

    /**
     * The codes run from 0 to 11 and line up with the indices of messages. ICE_OK is 0 and maps to
     * the text "Ok".
     */
    public final static int ICE_OK = 0;
    public final static int ICE_NULL_PARAMETER = 1;
    public final static int ICE_CERTIFICATE_DOESNTMATCH_PRIVATEKEY = 2;
    public final static int ICE_INVALID_PKEY_CERTSTORE_TYPE = 3;
    public final static int ICE_HASH_ERROR = 4;
    public final static int ICE_SMARTCARD_ERROR = 5;
    public final static int ICE_ASN1_CODING_EXCEPTION = 6;
    public final static int ICE_INVALID_KEY = 7;
    public final static int ICE_SIGNATURE_VERIFICATION_ERROR = 8;
    public final static int ICE_PASSWORD_ERROR = 9;
    public final static int ICE_INVALID_SMARTCARD_DLL = 10;
    public final static int ICE_BAD_CERTIFICATE_FORMAT = 11;


    private int errorNumber;
    /**
     * There are 12 entries, for indices 0 to 11, in the same order as the constants. For example,
     * ICE_PASSWORD_ERROR is 9, which selects "the given password is incorrect".
     */
    private String[] messages = {"Ok", "null parameter errror", "the given certificate does not match the private key", "the given private key repository type is invalid", "error while hashing the message", "error while accessing the smart card", "ASN1 encoding error", "the given public key is invalid", "the signature on the given document is invalid", "the given password is incorrect", "the given pkcs11 dll name is invalid", "the given cerifcate is invalid"};

    /**
     * Costruttore.
     * @param n errorNumber associato all'eccezione
     */
    public IntegrityControllerException(int n) {
        this.errorNumber = n;
    }

    /** Return the message associated to errorNumber */
    public String getMessage() {
        // For example, code 12 equals the length of the array, so this returns "System error :
        // error code = 12" instead of indexing the array.
        if (errorNumber >= messages.length)
            return "System error : error code = "+errorNumber;
        else if (messages[errorNumber] == null)
            return "System error : error code not found. Error Number = "+errorNumber;
        else
            return messages[errorNumber];
    }

    /** Return this errorNumber */
    public int getErrorNumber() {return errorNumber; }
}
