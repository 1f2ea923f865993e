/*
 * Holds the crypto server's user-facing error texts as static string fields, filled once in either
 * English or Italian. The choice is made by the static initializer when the class is first
 * initialized, by reading the Eng flag; that flag's field initializer runs first because it comes
 * earlier in the source. Package classes such as SignedDocument read these fields when building
 * CryptoServerException messages, so every message follows the language chosen at that moment.
 * Setting Eng after initialization does not reload the texts.
 */
package alvitor.crypto.server;

/**Definisce i messaggi che sono utilizzati nell'applicazione
 */
class Messages
{
    private final static String VERSION="2.00.001";
    private final static String DATE = "2 giugno 2000";
    /**
     * Being final and constant, this value is fixed at build time and cannot be switched while
     * running.
     */
    public final static boolean Debug = false;
    /**
     * Read only once, by the static block during class initialization, so it must be set before
     * any code touches a message field. Its default of true selects English.
     */
    public static boolean Eng = true;  // set to dislpay english messagess

    /**
     * Each message field stays null until the static block runs. Both branches below assign every
     * field, so no message stays null in either language.
     */
    public static String alias_not_found;
    public static String error_mode;
    public static String error_set_keyUsage;
    public static String missing_inputFile;
    public static String file_input_null;
    public static String inputStream_null;
    public static String input_null;
    public static String missing_outputstream;
    public static String missing_outputFile;
    public static String missing_p12;
    public static String missing_p12_pwd;
    public static String empty_p12_pwd;
    public static String exception_p12_decrypt;
    public static String exception_p12_certChain;
    public static String p12_invalid_decrypt;
    public static String exception_p12_privateKey;
    public static String key_usage_uncorrect;
    public static String missing_certificate;
    public static String missing_certificates;
    public static String empty_certificates;
    public static String missing_algoritmID;
    public static String missing_encryp_input1;
    public static String missing_repository;
    public static String exception_decrypt1;
    public static String exception_decrypt2;
    public static String exception_decrypt22;
    public static String exception_decrypt3;
    public static String exception_decrypt4;
    public static String io_exception_decrypt;
    public static String exception_encrypt;
    public static String exception_decode_SMimeSigned;
    public static String exception_missingSMSto_decode;
    public static String no_SMS_produced;
    public static String exception_asDocument;
    public static String exception_asSMimeSigned;
    public static String missing_privateKey;
    public static String invalid_Key;
    public static String signature_exception;
    public static String algorithm_exception;
    public static String exception_sign_impl1;
    public static String exception_sign_impl2;
    public static String repository_exception;
    public static String cert_notvalid_signature;
    public static String exception_sign_explicit;
    public static String missing_signers;
    public static String missing_smimesigned;
    public static String missing_alias;
    public static String signature_exception1;

    static {
        // English and Italian texts are chosen together in one pass, so the two languages are
        // never mixed within one run.
        if( Eng ) {
            alias_not_found = "Alias not found";
            repository_exception = "Error acceding repository:";
            invalid_Key = "The given key is not a RSAPrivateKey ";
            signature_exception = "Error adding signature to document";
            algorithm_exception = "Error no implemtaton of algorithm";
            missing_certificate = "missing certificate";
            // The text names the two accepted mode values so the caller knows what to pass
            // instead.
            error_mode = "Error the mode of checking is incorrect: set CHECK_ALL or CHECK_PARTIAL";
            error_set_keyUsage = "Error the keyusage is incorrect";
            file_input_null = "Error Input File is null";
            missing_inputFile = "Missing input file name";
            inputStream_null = "Error InputStream is null";
            input_null = "Error Input is null";
            missing_outputstream = "Missing OutputStream";
            missing_outputFile = "Missing output file";
            missing_encryp_input1 = "missing encrypted input stream";
            missing_repository = "missing user repository";
            missing_algoritmID = "missing algorithm id";
            exception_decrypt1 = "Cannot examine the encrypted document.";
            // This message covers a key that was found but could not be extracted or unlocked,
            // unlike exception_decrypt2 on the next line, which covers a key that is absent.
            exception_decrypt22 = "Error extracting/unlocking the decryption key";
            exception_decrypt2 = "Cannot find the decryption key";
            exception_decrypt3 = "Error during decryptSymmetricKey";
            // Meant for an operation that can only handle a single recipient; the message is used
            // when the recipient array has more than one entry.
            exception_decrypt4 = "The length of recipient array is greater of 1";
            io_exception_decrypt = "Error reading decrypted document";
            missing_p12 = "missing PKCS12";
            missing_p12_pwd = "missing password of PKCS12";
            empty_p12_pwd = "empty password of PKCS12";
            exception_p12_decrypt = "Unable to access to PKCS12";
            exception_p12_certChain = "Error during reading Certificate chain in PKCS12";
            // Covers the case where the PKCS12 opens but its certificate does not match any
            // recipient of the encrypted document.
            p12_invalid_decrypt = "the certificate in P12 is not present in recipient of encrypted document";
            exception_p12_privateKey = "Error impossible to access Private key of PKCS12";
            missing_certificates = "missing certificates array";
            empty_certificates = "empty recipient's array";
            key_usage_uncorrect = "Error the key usage is uncorrect";
            exception_encrypt = "Error during file encryption";
            // SignedDocument.toSMimeSigned uses this text when parsing the stored bytes as
            // SMimeSigned fails, while any failure inside asDocument is reported with
            // exception_asDocument instead.
            exception_asSMimeSigned = "Error reading SMimeSigned data";
            // SignedDocument.readSignedContent uses this text when copying the signed content into
            // memory fails, which is a separate failure from parsing.
            exception_decode_SMimeSigned = "Error decoding SMimeSigned data";
            // readSignedContent uses this text when it is handed a null SMimeSigned, before any
            // reading is attempted.
            exception_missingSMSto_decode = "Missing smimesigned data to be decoded";
            // getSignersCerts and getSignerInfos use this text if no SMimeSigned object is
            // available after the content has been read.
            no_SMS_produced = "Error No SMimeSigned document produced";
            exception_asDocument = "Error getting input stream from Document";
            missing_privateKey = "missing PrivateKey";
            // The two sign_impl messages tell apart a failure converting an SMimeSigned into a
            // SignedDocument and a failure building the SMimeSigned itself.
            exception_sign_impl1 = "Error during create SignedDocument from an SMimeSigned object";
            exception_sign_impl2 = "Error during create SMimeSigned object ";
            cert_notvalid_signature = "Invalid certificate for signature";
            exception_sign_explicit = "Error creating Explicit signed document ";
            missing_signers = "Missing signers array";
            missing_smimesigned = "Missing SMimeSigned document";
            missing_alias = "Missing alias";
            // Unlike signature_exception, which covers adding a signature, this text reports that
            // the signer's certificate could not be located.
            signature_exception1 = "cannot find signer certificate";
        }  else {
            alias_not_found = "Alias non trovato";
            repository_exception = "Errore nell'accesso al repository";
            invalid_Key = "La chiave privata non è una RSAPrivateKey ";
            signature_exception = "Errore nel firmare il documento";
            algorithm_exception = "Errore non è stato implementato per tale algoritmo";
            missing_certificate = "Il certificato è nullo";
            error_mode = "Il valore del parametro mode per controllare il KeyUsage è sbagliato: inserire CHECK_ALL o CHECK_PARTIAL";
            // The Italian text also tells the caller what to check, naming the null case and the
            // minimum element count, which the English text leaves out.
            error_set_keyUsage = "Il KeyUsage non è corretto verificare che non sia nullo o con meno di 9 elementi";
            file_input_null = "Errore il file di input è nullo.";
            missing_inputFile = "Non è stato specificato il nome del file di input";
            inputStream_null = "Errore L'InputStream è nullo";
            input_null = "Errore l'input è nullo";
            missing_outputstream = "Non è stato specificato un OutputStream";
            missing_outputFile = "Non è stato specificato il file di output";
            missing_encryp_input1 = "L'input stream presente nei parametri è nullo";
            missing_repository = "Il repository  presente nei parametri è nullo";
            exception_decrypt1 = "Errore nel formato del documento.";
            exception_decrypt22 = "Errore durante l'estrazione della chiave privata per la decifrazione.";
            exception_decrypt2 = "La Chiave privata per la decifrazione non è stata trovata.";
            exception_decrypt3 = "Errore nella decifrazione";
            exception_decrypt4 = "Il documento ha più di un destinatario il metodo non può essete utilizzato";
            io_exception_decrypt = "Errore nella lettura del documento decifrato";
            missing_p12 = "Non è stato specificato un PKCS12";
            missing_p12_pwd = "Non è stata specificata la password del PKCS12";
            empty_p12_pwd = "La password del PKCS12 è vuota";
            exception_p12_decrypt = "Impossibile accedere al PKCS12";
            exception_p12_certChain = "Errore nela lettura della catena dei certificati nel PKCS12";
            p12_invalid_decrypt = "Il cerificato nel P12 non è presente tra i destinatari del docuento cifrato";
            exception_p12_privateKey = "Impossibile accedere alla chiave privata del PKCS12";
            missing_certificates = "L'array dei certificati è nullo";
            empty_certificates = "L'array dei destinatari è vuoto";
            // The Italian text lists the accepted cipher algorithm names, while the English
            // counterpart only reports that the id is missing.
            missing_algoritmID = "Non è stato specificato l'id dell'algoritmo di cifratura (RC2-CBC, DES-EDE3_CBC, o DES-CBC).";
            missing_privateKey = "La chiave privta è nulla";
            exception_encrypt = "Si è verificato un errore durante la cifratura";
            key_usage_uncorrect = "Il key usage non è corretto";
            no_SMS_produced = "Errore Non è stato generato un documento SMimeSigned";
            exception_asSMimeSigned = "Errore nel leggere i dati dell'SMimeSigned";
            exception_decode_SMimeSigned = "Errore nel decifrare i dati dell'SMimeSigned";
            exception_missingSMSto_decode = "L'SMimeSigned da decifrare è nullo";
            // Describes the same asDocument failure from the result side: building the document
            // without its signature wrapper.
            exception_asDocument = "Errore nel creare il documento senza la firma";
            exception_sign_impl1 = "Si è verificato un errore nel creare il SignedDocument da un oggetto SMimeSigned. ";
            exception_sign_impl2 = "Si è verificato un errore nel creare l'oggetto SMimeSigned. ";
            cert_notvalid_signature = "Il key usage del certificato non è valido per la firma";
            exception_sign_explicit = "Errore nel creare il documento firmato Esplicito. ";
            // Although the English text says the signers array is missing, this Italian text
            // describes it as empty; both are stored in the same field.
            missing_signers = "Errore l'array dei firmatari è vuoto";
            missing_smimesigned = "Errore SmimeSigned nullo";
            missing_alias = "Errore: l'alias è nullo";
            signature_exception1 = "Il Certificato del firmatario non è stato trovato";

        }
    }
}
