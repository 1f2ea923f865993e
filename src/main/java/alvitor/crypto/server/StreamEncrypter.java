package alvitor.crypto.server;

import alvitor.repository.Repository;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.security.provider.IAIK;
import iaik.security.smime.SMimeEncrypted;
import iaik.security.smime.SMimeException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

/**
 * StreamEncrypter contains methods for encrypting and decryption operations on
 * streams.
 * 
 */

public class StreamEncrypter {
    // the encryption key algorithm

    private static final AlgorithmID keyEncryptionAlgorithm = AlgorithmID.rsaEncryption;

    // the Encryption algorithm
    public static final AlgorithmID AIPA_COMPLIANT_SIMMETRIC_KEY = AlgorithmID.des_EDE3_CBC;
    private AlgorithmID algorithm = AIPA_COMPLIANT_SIMMETRIC_KEY;

    /**
     * Constructor for the Encrypt object
     */
    public StreamEncrypter() {
        IAIK.addAsProvider();
    }

    public void setAlgorithm(AlgorithmID symmetric_algorithm) {
        algorithm = symmetric_algorithm;
    }

    /**
     * Decrypts the data read from the input stream into the output stream
     * 
     * @param input -
     *            the encrypted data
     * @param repository -
     *            key's repository (used to retrieve the private decryption key
     * @param output -
     *            the decrypted data
     * @exception CryptoServerException
     *                cannot perform decryption
     * @exception IOException -
     *                irregular io
     */
    public void decrypt(InputStream input, Repository repository,
            OutputStream output) throws CryptoServerException, IOException {
        // decode the structure
        SMimeEncrypted envelopedData;
        RecipientInfo[] recipients;
        PrivateKey privateKey = null;
        int recipientInfoFoundIndex = -1;
        try {
            envelopedData = new SMimeEncrypted(input);
             recipients = envelopedData
                    .getRecipientInfos();
            // get the decryption key
        } catch (Exception e) {
            throw new IOException("Encrypter: Error reading data");
        }
        for (int n = 0; n < recipients.length && privateKey == null; n++) {
            IssuerAndSerialNumber sn = recipients[n].getIssuerAndSerialNumber();
            try {
                privateKey = repository.getDecryptionKey(sn.getIssuer(),
                        sn.getSerialNumber());
            } catch (Exception e) {
                throw new IOException("Encrypter: Error searcing private key");
            }
            if (privateKey != null) {
                recipientInfoFoundIndex = n;
            }
        }
        if (privateKey == null) {
            throw new IOException("Cannot find/unlock the decryption key");
        }
        // Decrypt the simmetric key
        try {
            envelopedData.decryptSymmetricKey(privateKey, recipientInfoFoundIndex);
        } catch (SMimeException smE) {
            throw new CryptoServerException(
                    "Encrypter: Error decrypting simmetric key");
        } catch (InvalidKeyException iKE) {
            throw new CryptoServerException("Encrypter: invalid key error "
                    + iKE.getMessage());
        }
        // Decrypt the data
        try {
            InputStream plain = envelopedData.getInputStream();
            byte[] buffer = new byte[1024];
            int i;
            if (output != null)
                while ((i = plain.read(buffer)) > 0)
                    output.write(buffer, 0, i);
            else
                while (plain.read(buffer) > 0);
        } catch (IOException e) {
            throw new CryptoServerException("Encrypter: Error decrypting data "
                    + e.getMessage());
        }

    }

    /**
     * Decrypts the data read from the input stream into the output stream
     * 
     * @param input -
     *            the encrypted data
     * @param decryptionKey -
     *            private key used to decrypt
     * @param output -
     *            the decrypted data
     * @exception CryptoServerException
     *                cannot perform decryption
     * @exception IOException -
     *                irregular io
     */
    public void decrypt(InputStream input, PrivateKey decryptionKey,
            OutputStream output) throws CryptoServerException, IOException {
        // decode the structure
        SMimeEncrypted envelopedData;
        try {
            envelopedData = new SMimeEncrypted(input);
        } catch (IOException e) {
            throw new IOException("Encrypter: Error reading data");
        }

        // Decrypt the simmetric key
        try {
            envelopedData.decryptSymmetricKey(decryptionKey, 0);
        } catch (SMimeException smE) {
            throw new CryptoServerException(
                    "Encrypter: Error decrypting simmetric key");
        } catch (InvalidKeyException iKE) {
            throw new CryptoServerException("Encrypter: invalid key error "
                    + iKE.getMessage());
        }
        // Decrypt the data
        try {
            InputStream plain = envelopedData.getInputStream();
            byte[] buffer = new byte[1024];
            int i;
            if (output != null)
                while ((i = plain.read(buffer)) > 0)
                    output.write(buffer, 0, i);
            else
                while (plain.read(buffer) > 0);
        } catch (IOException e) {
            throw new CryptoServerException("Encrypter: Error decrypting data "
                    + e.getMessage());
        }
    }

    /**
     * Encrypt the data coming from plainContent into encryptedContent.
     * 
     * @param plainContent -
     *            input data
     * @param recipient -
     *            encryption certificate
     * @param encryptedContent -
     *            encrypted
     * 
     * @exception CryptoServerException
     *                cannot do encryption
     * @exception IOException -
     *                irregular io
     */
    public void encrypt(InputStream plainContent,
            X509Certificate recipient, OutputStream encryptedContent)
            throws CryptoServerException, IOException {
        // setup the encrypter
        SMimeEncrypted enveloped;
        try {
            enveloped = new SMimeEncrypted(plainContent, algorithm, -1);
        } catch (NoSuchAlgorithmException noSalgorithmE) {
            throw new CryptoServerException(
                    "Encrypter: No Such Algorithm");
        }
        // setup the recipient
        try {
            enveloped.addRecipient(recipient, keyEncryptionAlgorithm);
        } catch (SMimeException smE) {
            throw new CryptoServerException("Encrypter: Error encrypting!"
                    + smE.getMessage());
        } catch (NoSuchAlgorithmException noSalgorithmE) {
            throw new CryptoServerException("Encrypter: No Such Algorithm !");
        }
        // write the encrypted data
        try {
            enveloped.writeTo(encryptedContent);
        } catch (IOException e) {
            throw new IOException(
                    "Signer: error bulding pkcs7 structure!" + e.getMessage());
        }
    }

    /**
     * Encrypt the data coming from plainContent into encryptedContent.
     * 
     * @param plainContent -
     *            input data
     * @param recipients -
     *            encryption certificates
     * @param encryptedContent -
     *            encrypted
     * 
     * @exception CryptoServerException
     *                cannot do encryption
     * @exception IOException -
     *                irregular io
     */
    public void encrypt(InputStream plainContent,
            X509Certificate recipients[], OutputStream encryptedContent)
            throws CryptoServerException, IOException {
        SMimeEncrypted enveloped;
        try {
            enveloped = new SMimeEncrypted(plainContent, algorithm, -1);
        } catch (NoSuchAlgorithmException noSalgorithmE) {
            throw new CryptoServerException(
                    "Encrypter: No Such Algorithm");
        }
        for (int index = 0; index < recipients.length; index++) {
            try {
                enveloped.addRecipient(recipients[index],
                        keyEncryptionAlgorithm);
            } catch (SMimeException smE) {
                throw new CryptoServerException("Encrypter: Error encrypting!"
                        + smE.getMessage());
            } catch (NoSuchAlgorithmException noSalgorithmE) {
                throw new CryptoServerException(
                        "Encrypter: No Such Algorithm !");
            }
        }
        try {
            enveloped.writeTo(encryptedContent);
        } catch (IOException e) {
            throw new IOException(
                    "Signer: error bulding pkcs7 structure!" + e.getMessage());
        }
    }
}
