package alvitor.crypto.server;

public interface CryptoConstants {
   /*
    Posizioni dei bit nel vettore di KeyUsage di un certificato x509
   */
   public final static int DIGITAL_SIGNATURE = 0;  /*
                                                    * indica che la chiave relativa al
                                                    * certificato x509 viene utilizzata
                                                    * per generare firme digitali
                                                    */
   public final static int NON_REPUDIATION = 1;     /*
                                                    * indica che la chiave relativa al
                                                    * certitifcato x509 viene utilizzata
                                                    * per verificare le firme digitali
                                                    * ai fini del non ripudio
                                                    */
   public final static int KEY_ENCIPHERMENT = 2;    /*
                                                    * indica che la chiave relativa al
                                                    * certificato x509 viene utilizzata
                                                    * per chiavi simmetriche e chiavi di sessione
                                                    * utilizzato per cifratura
                                                    */
   public final static int DATA_ENCIPHERMENT = 3;   /*
                                                    * indica che la chiave relativa al
                                                    * certificato x509 viene utilizzata
                                                    * per cifrare i dati
                                                    */
   public final static int KEY_AGREEMENT = 4;       /*
                                                    * indica che la chiave relativa al
                                                    * certificato x509 viene utilizzata
                                                    * per scambiare chiavi di sessione
                                                    */
   public final static int KEY_CERT_SIGN = 5;       /*
                                                    * indica che la chiave relativa al
                                                    * certificato x509 viene utilizzata
                                                    * per firmare certificati
                                                    */
   public final static int CRL_SIGN = 6;            /*
                                                    * indica che la chiave relativa al
                                                    * certificato x509 viene utilizzata
                                                    * per firmare CRL o ARL
                                                    */
   public final static int ENCIPHER_ONLY = 7;       /*
                                                    * indica che la chiave e` usata
                                                    * solamente per la cifratura di messaggi
                                                    *
                                                    */
   public final static int DECIPHER_ONLY = 8;       /*
                                                    * indica che la chiave e` usata
                                                    * solamente per la decifratura
                                                    * di messaggi
                                                    */
}
