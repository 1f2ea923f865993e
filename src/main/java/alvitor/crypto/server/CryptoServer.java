package alvitor.crypto.server;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.util.Vector;

/**
 * <p>
 * <b>Description:</b> e` la classe padre a tutti i tool di CyberTrust.
 * in questa classe vengono reperite le funzioni in comune ne tool da implementare;
 * al fine di centralizzare il loro controllo. <br>
 *
 */

public class CryptoServer
   implements CryptoConstants {

  private static final String VERSION = "2.00.001";
  private static final String VERSION_DATE = "22 agosto 2001";

  //////////////////////////////////////////////
  //USABLE WHEN CHECKING CERTIFICATE KEYUSAGE
  /////////////////////////////////////////////

  public final static int CHECK_PARTIAL = 0;
  public final static int CHECK_ALL = 1;

  ////////////////////////
  //NON PUBLIC VARIABLES
  ///////////////////////

  int checkMode = CHECK_PARTIAL;

  boolean[] keyUsage = {false, false, false, false, false, false, false, false,
      false};

  /////////////
  //NON PUBLIC
  /////////////

   protected void setKeyUsage(int[] bits,int mode) {
     if (bits!=null) {
       for (int i=0;i<keyUsage.length;i++)
         keyUsage[i] = false;

         for (int i = 0; i < bits.length; i++) {
           keyUsage[bits[i]] = true;
           checkMode = mode;
         }

     }

   }

   protected void setKeyUsage(boolean[] keyUsagei,int mode) throws CryptoServerException{
      if (keyUsagei!=null&&keyUsagei.length==9){

        for (int i=0;i<keyUsage.length;i++){
          keyUsage[i] = keyUsagei[i];
          checkMode = mode;
        }

      }
      else
        throw new CryptoServerException(Messages.error_set_keyUsage);

  }


    void checkNonNull(Object o, String errorMessage) throws
        CryptoServerException {
        if (o == null) {
            throw new CryptoServerException(errorMessage);
        }
    }

    void checkNonEmpty(String s, String errorMessage) throws
        CryptoServerException {
        if (s.length() == 0) {
            throw new CryptoServerException(errorMessage);
        }
    }

    void checkNonEmpty(byte[] s, String errorMessage) throws
        CryptoServerException {
        if (s.length == 0) {
            throw new CryptoServerException(errorMessage);
        }
    }

    void checkNonEmpty(Object[] s, String errorMessage) throws
        CryptoServerException {
        if (s.length == 0) {
            throw new CryptoServerException(errorMessage);
        }
    }

    void checkNonEmpty(char[] s, String errorMessage) throws
        CryptoServerException {
        if (s.length == 0) {
            throw new CryptoServerException(errorMessage);
        }
    }


  /**
   * fa l'unione  tra i due array di certificati considerati.
   * @param certs1 primo array
   * @param certs2 secondo array
   * @return array contenente l'unione dei due array
   */
  public X509Certificate[] certsUnion(X509Certificate[] certs1,
                                      X509Certificate[] certs2) {
    if (certs1 == null) {
      if (certs2 == null)
        return null;
      else
        return certs2;
    }
    else { //certs1 non null
      if (certs2 == null)
        return certs1;
      else { //full
        Vector prov = new Vector(); //vettore temporaneo per scrivere la
        //sommatoria dei due vettori
        for (int i = 0; i < certs1.length; i++) {
          if (!prov.contains(certs1[i])) {
            prov.addElement(certs1[i]);
          }
        }

        for (int i = 0; i < certs2.length; i++) {
          if (!prov.contains(certs2[i])) {
            prov.addElement(certs2[i]);
          }
        }

        X509Certificate[] result = new X509Certificate[prov.size()];

        prov.copyInto(result);

        return result;

      }
    }
  }

  /**
   *  controlla se il certificato rispetta il vettore di keyUsage impostato
   * @param cert certificato da controllare
   * @param certsKU vettore di keyusage da controllare
   * @return esito del controllo
   */
  boolean matchesKeyUsage(X509Certificate cert, boolean[] certsKU) {
    if (certsKU == null || certsKU.length == 0) {
      return false;
    }
    else {

      boolean[] providersKU = cert.getKeyUsage();

      //if there are no keyUsage withing certificate and chechMode
      //is ALL then certificate does not pass the check
      if (providersKU == null) {
        if (checkMode == CHECK_ALL) {
          return false;
        }
        else {
          providersKU = new boolean[9];
          for (int i = 0; i < 9; i++) {
            providersKU[i] = false;
          }
        }
      }

      boolean result = true;

      if (checkMode == CHECK_ALL) {
        //requires equality between providers key usage
        //and selected key usage
        for (int i = 0; i < 9; i++) {
          result = result && (providersKU[i] == certsKU[i]);
        }
      }
      else { //checkMode==CHECK_PARTIAL
             //requires that selected key usage
            //be contained inside collection of certificate key usage
        for (int i = 0; i < 9; i++) {
          result = result && ( (providersKU[i] && certsKU[i]) == certsKU[i]);
        }
      }
      return result;
    }

  }

  /**
   * controlla se c'e` un match tra il certificato e la mappa keyusage indicata
   * @param cert certificato per il controllo
   * @param certsKU keyUsage da controllare
   * @param checkMode indica il metodo da percorrere (CHECK_PARTIAL o CHECK_ALL)
   * @return true se il certificato passa il controllo
   * @throws CryptoServerException se checkMode non e` valido
   */
  public boolean controlKeyUsage(X509Certificate cert,
                                 boolean[] certsKU,
                                 int checkMode) throws CryptoServerException {
    if (certsKU == null || certsKU.length == 0) {
      return false;
    }
    else {
      System.out.println("ku server");

      boolean[] providersKU = cert.getKeyUsage();

      //if there are no keyUsage within certificate and chechMode
      //is ALL then certificate does not pass the check
      if (providersKU == null) {
        if (checkMode == CHECK_ALL) {
          return false;
        }
        else {
          providersKU = new boolean[9];
          for (int i = 0; i < 9; i++) {
            providersKU[i] = false;
          }
        }
      }
      System.out.println("certKeyUsage");

      boolean result = true;

      if (checkMode == CHECK_ALL) {
        System.out.println("mode==this.CHECK_ALL");
        //requires equality between providers key usage
        //and selected key usage
        for (int i = 0; i < 9; i++) {
          result = result && (providersKU[i] == certsKU[i]);
        }
      }
      else if (checkMode == CHECK_PARTIAL) { //checkMode==CHECK_PARTIAL
                                             //requires that selected key usage
                                            //be contained inside collection of certificate key usage
        System.out.println("mode==this.CHECK_PARTIAL");
        for (int i = 0; i < 9; i++) {
          System.out.println("indice="+i);

          result = result && ( (providersKU[i] && certsKU[i]) == certsKU[i]);

          System.out.println("check="+result);

        }
      }
      else
        throw new CryptoServerException(Messages.error_mode);
      return result;
    }

  }

  /**
   * riordina una catena di certificati
   * @param certChain catena da riordinare, a partire dal primo certificato
   * @param direct true per restituire la catena dall'emittente iniziale in poi, false per l'ordine inverso
   * @return catena ordinata, null se non tutti i certificati sono collegabili
   */
  public static X509Certificate[] arrangeCertChain(X509Certificate[] certChain,boolean direct) {


         if (certChain==null||certChain.length==0||certChain[0]==null)
             return null;


         Vector ordinati = new Vector();
         Vector disordinati = new Vector();

         ordinati.addElement(certChain[0]);
         for (int i = 1; i < certChain.length; i++) {
              disordinati.addElement(certChain[i]);
         }

         int inizioFallito = 0;
         int fineFallito   = 0;

         while (disordinati.size()>0&&(inizioFallito==0||fineFallito==0)) {
             boolean fatto = false;

             //////////////////////
             // FINE
             /////////////////////
             for (int i=0;i<disordinati.size()&&!fatto&&fineFallito==0;i++) {

                 X509Certificate certUltimo = (X509Certificate) ordinati.elementAt(ordinati.size()-1);

                 X509Certificate cert = (X509Certificate) disordinati.elementAt(i);

                 Name subject = (Name) certUltimo.getSubjectDN();
                 Name issuer = (Name) cert.getIssuerDN();
                 if (subject==null) {
                    break;
                 }
                 if (issuer.equals(subject)) {
                     try {

                        cert.verify( certUltimo.getPublicKey() );

                        fatto = true;
                        disordinati.removeElementAt(i);
                        ordinati.addElement(cert);
                     } catch (Exception ex) {

                     }
                 }
              } //for
              if (!fatto)
                  fineFallito = 1;

              //////////////////////
              // INIZIO
              /////////////////////
              fatto = false;
              for (int i=0;i<disordinati.size()&&!fatto&&inizioFallito==0;i++) {
                  X509Certificate cert = (X509Certificate) disordinati.elementAt(i);

                  X509Certificate certInizio = (X509Certificate) ordinati.elementAt(0);

                  Name subject = (Name) cert.getSubjectDN();
                  Name issuer = (Name) certInizio.getIssuerDN();
                  if (issuer.equals(subject)) {
                      try {
                         certInizio.verify( cert.getPublicKey());
                         fatto = true;
                         disordinati.removeElementAt(i);
                         ordinati.insertElementAt(cert,0);
                      } catch (Exception ex) {

                      }
                  }
              } //for
              if (!fatto)
                  inizioFallito = 1;
         } // while

     if (disordinati.size()==0) { //tutti i certificati sono inclusi nella catena di fiducia
        X509Certificate[] result = new X509Certificate[ordinati.size()];
        for (int i=0;i<result.length;i++) {
          if (direct)
            result[i] = (X509Certificate) ordinati.elementAt(i);
          else
            result[i] = (X509Certificate) ordinati.elementAt(ordinati.size()-1-i);
        }
        return result;
     }
     else
        return null;

  }

  /**
   *
   * @return versione del tool
   */
  public String getVersion() {
    return VERSION;
  }

  /**
   *
   * @return data della versione
   */
  public String getDateOfVersion() {
    return VERSION_DATE;
  }

}
