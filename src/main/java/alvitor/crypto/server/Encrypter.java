package alvitor.crypto.server;

import alvitor.CTException;
import alvitor.repository.Repository;
import alvitor.util.Util;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.security.smime.SMimeEncrypted;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PrivateKey;

/**
 *
 * <p>Description: Implementa l'operazione di cifratura/decifratura secondo specifiche
 * S/MIME PKCS#7</p>
 */

public class Encrypter
    extends CryptoServer {
  private static final String VERSION = "2.00.001"; // indica la versione del tool corrente
  private static final String VERSION_DATE = "22 agosto 2000"; // indica la data di costruzione di tale versione
  boolean[] encryptionKeyUsage = {
      false, false, true, true, false, false, false, false, false}; // keyUsage richiesti alla chiave di cifratura

  public RecipientInfo[] getRecipientInfo(InputStream data) throws
      CryptoServerException {
    EnvelopedDataStream envel;
    RecipientInfo[] recipientInfo;
    try {
      envel = new SMimeEncrypted(data);

      recipientInfo = envel.getRecipientInfos();
    }
    catch (Exception ex) {
      throw new CryptoServerException(Messages.exception_decrypt1);
    }
    return recipientInfo;
  }

  /**
   * @param is InputStream da decifrare
   * @param repository da utilizzare per ottenere la chiave segreta corrispondente ad un certificato nella catena
   * @throws CryptoServerException eccezione di errore
   * @return array di bytes decifrati
   */
  public byte[] decrypt(InputStream is, Repository repository) throws
      CryptoServerException {
    checkNonNull(is, Messages.missing_encryp_input1);
    checkNonNull(repository, Messages.missing_repository);
    // ricavo un oggetto S/MIME
    // prendo dal torrente lo stream
    SMimeEncrypted envel;
    RecipientInfo[] recipientInfo;
    try {
      envel = new SMimeEncrypted(is);
      recipientInfo = envel.getRecipientInfos();
    }
    catch (Exception ex) {
      throw new CryptoServerException(Messages.exception_decrypt1);
    }

    //cerco nel repository la chiave corrispondente
    int decrIndex = -1;
    PrivateKey decryptKey = null;
    for (int i = 0; i < recipientInfo.length && decryptKey == null; i++) {
      IssuerAndSerialNumber serialNum = recipientInfo[i].
          getIssuerAndSerialNumber();

      try {
        decryptKey = repository.getDecryptionKey(serialNum.getIssuer(),
                                                serialNum.getSerialNumber());
        if (decryptKey != null)
          decrIndex = i;
      }
      catch (Exception ex) {
        throw new CryptoServerException(Messages.exception_decrypt22);
      }
    }
    if (decryptKey == null)
      throw new CryptoServerException(Messages.exception_decrypt2);

    // decrypto con mia chiave..
    try {
      envel.decryptSymmetricKey(decryptKey, decrIndex);
    }
    catch (Exception ex) {

      throw new CryptoServerException(Messages.exception_decrypt3);
    }

    return decryptContent(envel);

  }

  /**
   * @param cryptoData dati cifrati
   * @param privateKey deve essere un elemento che stia nel dizionario dell' encrypted message (su una delle informazione
   * relative al recipient)
   * @throws CryptoServerException eccezione di errore
   * @return array di dati in chiaro
   */
  public byte[] decrypt(byte[] cryptoData, PrivateKey privateKey) throws
      CryptoServerException {
    checkNonNull(cryptoData, Messages.missing_encryp_input1);
    // ricavo un oggetto S/MIME
    // prendo dal torrente lo stream
    ByteArrayInputStream is = new ByteArrayInputStream(cryptoData);

    SMimeEncrypted envel;
    RecipientInfo[] recipientInfo;
    try {
      envel = new SMimeEncrypted(is);
      recipientInfo = envel.getRecipientInfos();
    }
    catch (Exception ex) {
      throw new CryptoServerException(Messages.exception_decrypt1);
    }

    if (recipientInfo.length != 1)
      throw new CryptoServerException(Messages.exception_decrypt4);

    // decrypto con mia chiave..
    try {
      envel.decryptSymmetricKey(privateKey, 0);
    }
    catch (Exception ex) {
      throw new CryptoServerException(Messages.exception_decrypt3);
    }

    return decryptContent(envel);
  }

  /**
   * @param cryptoStream  dati cifrati
   * @param privateKey deve essere un elemento che stia nel dizionario dell' encrypted message (su una delle informazione
   * relative al recipient)
   * @throws CryptoServerException eccezione di errore
   * @return torrente di dati in chiaro
   */
  public InputStream decrypt(InputStream cryptoStream, PrivateKey privateKey) throws
      CryptoServerException {
    checkNonNull(cryptoStream, Messages.missing_encryp_input1);

    EnvelopedDataStream envel;
    RecipientInfo[] recipientInfo;
    try {
      envel = new SMimeEncrypted(cryptoStream);
      recipientInfo = envel.getRecipientInfos();
    }
    catch (Exception ex) {
      throw new CryptoServerException(Messages.exception_decrypt1);
    }

    if (recipientInfo.length != 1)
      throw new CryptoServerException(Messages.exception_decrypt4);

    // decrypto con mia chiave..
    try {
      envel.decryptSymmetricKey(privateKey, 0);
    }
    catch (Exception ex) {
      throw new CryptoServerException(Messages.exception_decrypt3);
    }

    return envel.getInputStream();
  }

  /**
   * Decifra l' inputstream is e restituisce un array di bytes con il risultato della decifratura, utilizzando la
   * chiave privata e il certificato contenuti nel p12
   * @param is InputStream da decifrare
   * @param p12 PKCS12 dal quale pescare la chiave privata
   * @param pin password per il decript
   * @return restituisce un array di bytes con il risultato della decifratura
   * @throws CryptoServerException eccezione di errore
   */
  public byte[] decrypt(InputStream is, PKCS12 p12, char[] pin) throws
      CryptoServerException {
    checkNonNull(is, Messages.missing_encryp_input1);
    checkNonNull(p12, Messages.missing_p12);
    checkNonNull(pin, Messages.missing_p12_pwd);
    checkNonEmpty(pin, Messages.empty_p12_pwd);

    SMimeEncrypted envel;
    RecipientInfo[] recipientInfo;
    try {
      envel = new SMimeEncrypted(is);
      recipientInfo = envel.getRecipientInfos();
    }
    catch (Exception ex) {
      throw new CryptoServerException(Messages.exception_decrypt1);
    }

    try {
      p12.decrypt(pin);
    }
    catch (PKCSException ex) {
      throw new CryptoServerException(Messages.exception_p12_decrypt);
    }

    X509Certificate[] certChain = CertificateBag.getCertificates(p12.
        getCertificateBags());
    if (certChain == null)
      throw new CryptoServerException(Messages.exception_p12_certChain);
    // the bags may list the CA certificates first: the chain is sorted, owner first
    try {
      certChain = Util.sortCertificateChain(certChain);
    }
    catch (CTException ex) {}
    BigInteger serialNumber = certChain[0].getSerialNumber(); //serial number del certificato contenuto nel p12
    X509Certificate cert = certChain[0];

    //ricerco il serial number del certificato tra i recipient info
    int rec = -1;
    for (int i = 0; i < recipientInfo.length && rec == -1; i++) {

      BigInteger provSerial = recipientInfo[i].getIssuerAndSerialNumber().
          getSerialNumber();
      if (serialNumber.equals(provSerial))
        rec = i;

    }
    if (rec == -1) //nessun certificato corrispondente
    throw new CryptoServerException(Messages.p12_invalid_decrypt);

    //CONTROLLO MEDIANTE KEYUSAGE DEL CERTIFICATO UTILIZZATO
    if (!matchesKeyUsage(cert, encryptionKeyUsage)) {
      throw new CryptoServerException(Messages.key_usage_uncorrect);
    }
    else {

      //////////////////////////////
      // ottengo la chiave privata usata per la decifratura
      /////////////////////////////
      PrivateKey privateKey = null;

      if ( (privateKey = p12.getKeyBag().getPrivateKey()) == null)
        throw new CryptoServerException(Messages.exception_p12_privateKey);

      // decrypto con mia chiave..
      try {
        envel.decryptSymmetricKey(privateKey, rec);
      }
      catch (Exception ex) {

        throw new CryptoServerException(Messages.exception_decrypt3);
      }

      return decryptContent(envel);

    }

  }

  /**
   * @param is InputStream da cifrare
   * @param cert certificati dei destinatari
   * @param algorithm algoritmo con il quale si vuole cifrare
   * @param keyLength lunghezza utilizzata per l' algoritmo (-1 per la lunghezza standard)
   * @throws CryptoServerException eccezione di errore
   * @return InputStream cifrato
   */
  public InputStream encrypt(InputStream is, X509Certificate[] cert,
                             AlgorithmID algorithm, int keyLength) throws
      CryptoServerException {
    checkNonNull(is, Messages.input_null);
    checkNonNull(cert, Messages.missing_certificates);
    checkNonEmpty(cert, Messages.empty_certificates);
    checkNonNull(algorithm, Messages.missing_algoritmID);

    try {
      // Creo il mio oggetto Pkcs#7
      SMimeEncrypted smime = new SMimeEncrypted(is, algorithm, keyLength);
      // aggiungo l' insieme dei certificati destinatari

      for (int i = 0; i < cert.length; i++) {
        smime.addRecipient(cert[i], AlgorithmID.rsaEncryption);
      }
      return new ByteArrayInputStream(smime.toByteArray());


    }
    catch (Exception ex) {

      throw new CryptoServerException(Messages.exception_encrypt);
    }

  }

  /**
   * @param is InputStream da cifrare
   * @param cert certificato del destinatario
   * @param algorithm algoritmo con il quale si vuole cifrare
   * @param keyLength lunghezza utilizzata per l' algoritmo (-1 per la lunghezza standard)
   * @throws CryptoServerException eccezione di errore
   * @return InputStream cifrato
   */
  public InputStream encrypt(InputStream is, X509Certificate cert,
                             AlgorithmID algorithm, int keyLength) throws
      CryptoServerException {
    checkNonNull(is, Messages.input_null);
    checkNonNull(cert, Messages.missing_certificates);
    checkNonNull(algorithm, Messages.missing_algoritmID);

    try {
      // Creo il mio oggetto Pkcs#7
      SMimeEncrypted smime = new SMimeEncrypted(is, algorithm, keyLength);
      // aggiungo il certificato destinatario
      smime.addRecipient(cert, AlgorithmID.rsaEncryption);

      return new ByteArrayInputStream(smime.toByteArray());

    }
    catch (Exception ex) {

      throw new CryptoServerException(Messages.exception_encrypt);
    }

  }

  /**
   * overloaded method wrapping the one described above
   * @throws IOException
   * @throws CryptoServerException
   */
  public EncryptedDocument encrypt(InputStream is, X509Certificate[] cert) throws
      IOException, CryptoServerException {
    InputStream result = encrypt(is, cert, AlgorithmID.des_EDE3_CBC, -1);
    return new EncryptedDocument(result);
  }

  /**
   * overloaded method wrapping the one described above
   * @throws IOException
   * @throws CryptoServerException
   */
  public EncryptedDocument encrypt(InputStream is, X509Certificate cert) throws
      IOException, CryptoServerException {
    InputStream result = encrypt(is, cert, AlgorithmID.des_EDE3_CBC, -1);
    return new EncryptedDocument(result);
  }

  /**
   * overloaded method wrapping the one described above
   */
  public EncryptedDocument encrypt(byte[] is, X509Certificate[] cert) throws
      IOException, CryptoServerException {
    checkNonNull(is, Messages.input_null);
    checkNonNull(cert, Messages.missing_certificates);
    checkNonEmpty(cert, Messages.empty_certificates);
    return encrypt(is, cert, AlgorithmID.des_EDE3_CBC, -1);
  }

  /**
   * overloaded method wrapping the one described above
   * @throws IOException
   */
  public EncryptedDocument encrypt(byte[] is, X509Certificate cert) throws
      IOException, CryptoServerException {
    checkNonNull(is, Messages.input_null);
    checkNonNull(cert, Messages.missing_certificates);
    return encrypt(is, cert, AlgorithmID.des_EDE3_CBC, -1);
  }

  /**
   * @param is dati da cifrare
   * @param cert certificati dei destinatari
   * @param algorithmID algoritmo con il quale si vuole cifrare
   * @param keyLength lunghezza utilizzata per l' algoritmo (-1 per la lunghezza standard).  E` oltrepassata in caso di
   * utilizzo di algoritmi a lunghezza fissa ma va lasciata uguale a -1
   * @throws CryptoServerException  eccezione di errore
   * @return documento cifrato
   */
  public EncryptedDocument encrypt(byte[] is, X509Certificate[] cert,
                                   AlgorithmID algorithmID, int keyLength) throws
      CryptoServerException {
    checkNonNull(is, Messages.input_null);
    checkNonNull(cert, Messages.missing_certificates);
    checkNonEmpty(cert, Messages.empty_certificates);
    checkNonNull(algorithmID, Messages.missing_algoritmID);
    try {
      // Creo il mio oggetto smime
      SMimeEncrypted smime = new SMimeEncrypted(is, algorithmID, keyLength);

      // aggiungo l' insieme dei certificati destinatari
      for (int i = 0; i < cert.length; i++) {
        smime.addRecipient(cert[i], AlgorithmID.rsaEncryption);
      }

      return new EncryptedDocument(smime.toByteArray());

    }
    catch (Exception ex) {
      throw new CryptoServerException(Messages.exception_encrypt);
    }

  }

  /**
   * @param is dati da cifrare
   * @param cert certificato del destinatario
   * @param algorithmID algoritmo con il quale si vuole cifrare
   * @param keyLength lunghezza utilizzata per l' algoritmo (-1 per la lunghezza standard).  E` oltrepassata in caso di
   * utilizzo di algoritmi a lunghezza fissa ma va lasciata uguale a -1
   * @throws CryptoServerException  eccezione di errore
   * @return documento cifrato
   */
  public EncryptedDocument encrypt(byte[] is, X509Certificate cert,
                                   AlgorithmID algorithmID, int keyLength) throws
      CryptoServerException {
    checkNonNull(is, Messages.input_null);
    checkNonNull(cert, Messages.missing_certificates);
    checkNonNull(algorithmID, Messages.missing_algoritmID);
    try {
      // Creo il mio oggetto smime
      SMimeEncrypted smime = new SMimeEncrypted(is, algorithmID, keyLength);

      // aggiungo il certificato destinatario
      smime.addRecipient(cert, AlgorithmID.rsaEncryption);

      return new EncryptedDocument(smime.toByteArray());

    }
    catch (Exception ex) {
      throw new CryptoServerException(Messages.exception_encrypt);
    }

  }

  /////////////////////
  //NON PUBLIC METHODS
  ////////////////////

  private byte[] decryptContent(SMimeEncrypted cryptedData) throws
      CryptoServerException {
    // Apro lo stream sull' inputstream che mi arriva dall' esterno
    InputStream is = cryptedData.getInputStream();

    ByteArrayOutputStream os = new ByteArrayOutputStream();

    try {
      StreamCopier copier = new StreamCopier(is, os);
      copier.copyStream();
      os.close();
    }
    catch (IOException ioex) {
      throw new CryptoServerException(Messages.io_exception_decrypt);
    }

    return os.toByteArray();
  }
}
