package alvitor.crypto.server;

import alvitor.repository.SmartcardRSAPrivateKey;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.security.provider.IAIK;
import iaik.security.smime.SMimeSigned;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

/**
 * StreamSigner contains service methods for sign and verify operations/
 * 
 */

public class StreamSigner {
    
    private static final int IMPLICIT_MODE = 1;
    private static final int EXPLICIT_MODE = 2;

    /**
     * Constructor for the StreamSigner object
     */
    public StreamSigner() {
        IAIK.addAsProvider();
    }

    /**
     * Execute the signature operation. This is performed in implicit mode. This
     * operation allocates data for the signed structure.
     * 
     * @param plain -
     *            plain text to be signed
     * @param certChain -
     *            certificate chain of the signing certificate
     * 
     * @param key -
     *            the signing secret key
     * 
     * @param signature -
     *            the PKCS7 (signed data) implicit structure
     * @exception SignatureException -
     *                signature problems
     * @exception IOException -
     *                i/o errors
     */
    public void sign(InputStream plain,
            X509Certificate certChain[], PrivateKey key,
            OutputStream signature) throws SignatureException, IOException {

        if (key instanceof SmartcardRSAPrivateKey) {
            // brutal smartcard availability check
            boolean smartcardAlive = ((SmartcardRSAPrivateKey) key)
                    .keyIsWorkingCheck();
            if (!smartcardAlive) {
                throw new SignatureException(
                        "Smartcard Private Key not accessible!");
            }
        }

        doSign(IMPLICIT_MODE, plain, certChain, key, signature);
    }

    /**
     * Execute the signature operation. This is performed in explicit mode. This
     * operation allocates data for the signed structure.
     * 
     * @param plain -
     *            plain text to be signed
     * @param certChain -
     *            certificate chain of the signing certificate
     * 
     * @param key -
     *            the signing secret key
     * 
     * @param signature -
     *            the PKCS7 (signed data) structure
     * @exception SignatureException -
     *                signature problems
     * @exception IOException -
     *                i/o errors
     */
    public void signExplicit(InputStream plain,
            X509Certificate certChain[], PrivateKey key,
            OutputStream signature) throws SignatureException, IOException {
        doSign(EXPLICIT_MODE, plain, certChain, key, signature);
    }

    /**
     * Execute the signature operation. This operation allocates data for the
     * signed structure.
     * 
     * @param plain -
     *            plain text to be signed
     * @param certChain -
     *            certificate chain of the signing certificate
     * 
     * @param key -
     *            the signing secret key
     * 
     * @param signature -
     *            the PKCS7 (signed data) implicit structure
     * @exception SignatureException -
     *                signature problems
     * @exception IOException -
     *                i/o errors
     */
    private void doSign(int mode, InputStream plain,
            X509Certificate certChain[], PrivateKey key,
            OutputStream signature) throws SignatureException, IOException {
        // setup the stream
        SMimeSigned signedData;
        try {
            signedData = new SMimeSigned(plain, mode);
        } catch (IOException e) {
            throw new IOException("Signer: Error setting up the stream!");
        }

        // At this point we can think about suspending the thread for getting
        // the PIN in the meantime

        // Setup the certificates and the private key
        signedData.setCertificates(certChain);
        X509Certificate cert = certChain[0];
        // Sign
        try {
            signedData.addSigner(key, new IssuerAndSerialNumber(cert));
        } catch (InvalidKeyException noRSAkey) {
            throw new SignatureException("Signer: No RSA key!");
        } catch (SignatureException wrongKey) {
            throw new SignatureException("Signer: Erros signing!");
        } catch (NoSuchAlgorithmException noSalgo) {
            throw new SignatureException("Signer: no such algorithm!");
        }
        // Exhaust the input data stream if explicit mode is selected
        if (mode == EXPLICIT_MODE) {
            try {
                InputStream input = signedData.getInputStream();
                byte[] buffer = new byte[1024];
                while (input.read(buffer) > 0);
            } catch (IOException ioE) {
                throw new IOException(
                        "Signer: error reading input data stream");
            }
        }

        // Write the signed data
        try {
            signedData.writeTo(signature);
        } catch (IOException out) {
            throw new IOException("Signer: error bulding pkcs7 structure!"
                    + out.getMessage());
        }
    }

    /**
     * Verifies and extracts the signed plain text.
     * 
     * @param signed -
     *            the signed text
     * @param plain -
     *            plain text recovered using the signature. Plain text is
     *            written to the output Stream.
     * @return the tested signer certificate
     * @exception IOException -
     *                signature strucutre errors or explicit mode signature
     */
    public X509Certificate verify(InputStream signed, 
            OutputStream plain) throws IOException {
        // load the signature
        SMimeSigned s;
        try {
            s = new SMimeSigned(signed);
            if (s.getMode() == EXPLICIT_MODE)
                throw new IOException("Signer: explicit mode detected");
            
            // Write the content to the output stream
            InputStream plainText = s.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            if (plain != null)
              while ((len = plainText.read(buffer)) > 0) plain.write(buffer, 0, len);
            else
              while (plainText.read(buffer) > 0);
        } catch (IOException error) {
            throw new IOException("Signer: Error reading ASN1 structure!");
        }
        try {
            return s.verify();
        } catch (SignatureException sE) {
            return null;
        }
    }

    /**
     * Verifies a detached signature provided in explicit mode.
     * 
     * @param signed -
     *            the signature.
     * @param plain -
     *            plain text the signature refers to.
     * @return the tested signer certificate
     * @exception IOException -
     *                signature strucutre errors or implicit mode signature
     */
    
    public X509Certificate verifyExplicit(InputStream plain,
            InputStream signed) throws IOException {
        SMimeSigned s;
        AlgorithmID[] digests = new AlgorithmID[]{AlgorithmID.sha1};
        try {
            s = new
               SMimeSigned(signed, digests);
            if (s.getMode() == IMPLICIT_MODE)
                throw new IOException("Signer: implicit mode detected");
            // Decode the PKCS7 signed structure and exhaust the data stream
            s.decode(plain);
            InputStream plainText = s.getInputStream();
            byte[] buffer = new byte[1024];
            while (plainText.read(buffer) > 0);
        } catch (IOException error) {
            throw new IOException("Signer: Error reading ASN1 structure!");
        }
        try {
            return s.verify();
        } catch (SignatureException sE) {
            return null;
        }
    }
}
