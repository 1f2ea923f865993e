/*
 * Shared constants for repositories: markers for encryption keys, signature keys and the CA chain,
 * the positions of the nine keyUsage bits, and their names in the same order. RepositoryProperties
 * implements this interface, so its properties code can use these names directly.
 */
package alvitor.repository;

public interface RepositoryConstants {

    // Schlüsselmarkierung

    /**
     * Verschlüsselungsschlüssel
     */
    public static final int ENCRYPTION = 0;

    /**
     * Signaturschlüssel
     */
    public static final int SIGNATURE  = 1;

    /**
     * CA-Zertifikatskette
     */
    public static final int CA         = 2;


    // KeyUsage
    public static final int KEY_USAGE_ARRAY_LENGTH = 9;

    /**
    * digitalSignature (0)
    */
    public static final int DIGITALSIGNATURE =  0;
    /**
    * nonRepudiation   (1)
    */
    public static final int NONREPUDIATION   =  1;
    /**
    * keyEncipherment  (2)
    */
    public static final int KEYENCIPHERMENT  =  2;
    /**
    * dataEncipherment (3)
    */
    public static final int DATAENCIPHERMENT =  3;
    /**
    * keyAgreement     (4)
    */
    public static final int KEYAGREEMENT     =  4;
    /**
    * keyCertSign      (5)
    */
    public static final int KEYCERTSIGN      =  5;
    /**
    * cRLSign          (6)
    */
    public static final int CRLSIGN          =  6;
    /**
    * encipherOnly     (7)
    */
    public static final int ENCIPHERONLY     =  7;
    /**
    * decipherOnly     (8)
    */
    public static final int DECIPHERONLY     =  8;

    /**
     * Position i holds the name of the usage whose constant is i, so KEY_USAGES[KEYCERTSIGN] is
     * "keyCertSign". The length must stay equal to KEY_USAGE_ARRAY_LENGTH, and reordering either
     * list would break lookups by constant.
     */
    public static final String[] KEY_USAGES = { "digitalSignature",
                                                "nonRepudiation",
                                                "keyEncipherment",
                                                "dataEncipherment",
                                                "keyAgreement",
                                                "keyCertSign",
                                                "cRLSign",
                                                "encipherOnly",
                                                "decipherOnly" };

    /**
     * After escaping, the string holds 17 single characters; one of them, £, is not ASCII, so it
     * depends on the source file being compiled with the right encoding.
     */
    public final static String FORBIDDEN_CHARS = "|\\!\"£$%&/()=?^+*:";

    public final static String CERTIFICATE_CHAIN = "PKCS#7 Certificate Chain";
}
