package alvitor.crypto.server;

import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.smime.SMimeSigned;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.util.Vector;

/** Rappresenta un documento firmato
    @see Document
 */
public class SignedDocument extends Document implements CryptoConstants
{
    private final static String VERSION="2.00.001";
    private final static String DATE = "22 agosto 2000";


    /**
     * Private, so a SignedDocument can be built only from a file, a path, a byte array or a
     * stream, through the constructors below.
     */
    private SignedDocument()
    {

    }

     /** inizializza l'oggetto SignedDocument a partire da un documento
        @param document il file contenente il documento firmato
     */
    public SignedDocument( File document) throws IOException
    {
        super(document);
    }

     /** inizializza l'oggetto SignedDocument a partire da un documento
        @param document il percorso del file contenente il documento firmato
     */
    public SignedDocument( String document) throws IOException
    {
        super(document);
    }

     /** inizializza l'oggetto SignedDocument a partire da un documento
        @param document il dati del documento firmato
     */
    public SignedDocument( byte[] document) throws IOException
    {
        super( document );
    }

      /** inizializza l'oggetto SignedDocument a partire da un documento
        @param document stream contenente il documento firmato
     */
    public SignedDocument( InputStream document) throws IOException
    {
        super( document);
    }

     /** ritorna l'oggetto Document con il contenuto del contenuto del documento firmato
        @return il contenuto del documento
        @exception CryptoServerException
     */
    public Document asDocument() throws CryptoServerException
    {
        try {
            // Any failure here, including the one thrown by toSMimeSigned, is reported only as
            // exception_asDocument. The original exception is not attached.
            return new Document(toSMimeSigned().getInputStream());
        } catch ( Exception e){
            throw new CryptoServerException(Messages.exception_asDocument);
        }
    }

     /** ritorna un oggetto SMimeSigned basandosi sul documento attuale
       @return un riferimento all'oggetto SMimeSigned corrispondente al documento firmato
       @exception CryptoServerException
     */
    private SMimeSigned toSMimeSigned() throws CryptoServerException
    {
        try{
                // A new SMimeSigned is parsed from the document on every call, so each public
                // method below reads the whole document again. getSignerCertChain parses it twice.
                return new SMimeSigned(getInputStream());
        } catch( Exception e ){
            throw new CryptoServerException( Messages.exception_asSMimeSigned);
        }
    }

    /** estrae il content da un file SMimeSigned
        @param smimeSigned l'oggetto SMimeSigned da cui estrarre il contenuto
        @exception CryptoServerException
    */
    private byte[]  readSignedContent( SMimeSigned smimeSigned) throws CryptoServerException
    {
        if( smimeSigned == null ){
            throw new CryptoServerException( Messages.exception_missingSMSto_decode );
        }

        try{
            // The whole signed content is buffered in memory. Both callers in this class discard
            // the returned bytes; the copy serves to drain the stream before certificates or
            // signer infos are read.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = smimeSigned.getInputStream();
            new StreamCopier( in, out ).copyStream();
            out.close();
            return out.toByteArray();
        } catch( Exception e ){
            throw new CryptoServerException( Messages.exception_decode_SMimeSigned );
        }
    }

    /** ritorna la lista dei certificati usati per firmare un documento
        @return l'array dei certificati usati per firmare il documento
        @exception CryptoServerException
     */
    public  X509Certificate[] getSignersCerts() throws CryptoServerException
    {
        SMimeSigned smimeSigned = toSMimeSigned();
        // il contenuto deve essere letto prima di accedere ai certificati
        readSignedContent( smimeSigned );
        if( smimeSigned == null ){
           throw new CryptoServerException(Messages.no_SMS_produced );
        }
        return smimeSigned.getCertificates();
    }

    /** ritorna la lista delle firme utilizzate per firmare un documento
        @return l'array dei oggetti SignerInfo per il documento
        @exception CryptoServerException
     */
    public SignerInfo[] getSignerInfos()  throws CryptoServerException
    {
        SMimeSigned smimeSigned = toSMimeSigned();
        // il contenuto deve essere letto prima di accedere alle firme
        readSignedContent( smimeSigned );
        if( smimeSigned == null ){
           throw new CryptoServerException(Messages.no_SMS_produced );
        }
        return smimeSigned.getSignerInfos();
    }

    /** Permette trovare e sistemare la catena di certificati che sono stati utilizzati da un certo SignerInfo per firmare il documento
        @param signerIndex indice del firmatario
        @return la catena dei certificati usati per firmare il documento
        @exception CryptoServerException
     */
    public X509Certificate[] getSignerCertChain(int signerIndex)  throws CryptoServerException
    {
        // Signer indexes are zero-based, in the order returned by getSignerInfos. Any index
        // outside 0 to length-1 is rejected before the chain is searched.
        SignerInfo[] signers = getSignerInfos();
        if (signerIndex < 0 || signerIndex >= signers.length)
            throw new CryptoServerException("Invalid signer index");

        SignerInfo signer = signers[signerIndex];
        Principal certSubject;
        // The first certificate is found by the issuer and serial number recorded in the
        // SignerInfo, because parentSubject is still null on the first pass.
        Principal curIssuer = signer.getIssuerAndSerialNumber().getIssuer();
        BigInteger curSerialNr = signer.getIssuerAndSerialNumber().getSerialNumber();

        Principal parentSubject = null;
        X509Certificate[] certs = getSignersCerts();

        Vector certChain = new Vector();
        boolean found = false;
        boolean chainFinished = false;
        // Each pass of the outer loop adds at most one certificate, and the number of passes is
        // capped at the number of certificates, so a missing parent or a cycle cannot loop
        // forever. For certs {root, intermediate, signer}, pass one adds the signer, pass two adds
        // the intermediate whose subject equals the signer's issuer, and pass three adds the
        // self-signed root, which ends the walk.
        int counter = certs.length;
        while (!chainFinished && (counter > 0)) {
            counter--;
            found = false;
            for (int i = 0; !found && (i < certs.length); i++) {
                certSubject = certs[i].getSubjectDN();
                // found signer certificate (first pass) or next parent certificate
                if (parentSubject != null ? certSubject.equals(parentSubject) :
                        (curIssuer.equals(certs[i].getIssuerDN()) &&
                         curSerialNr.equals(certs[i].getSerialNumber()))) {
                    found = true;
                    certChain.addElement(certs[i]);
                    if (certs[i].getIssuerDN().equals(certs[i].getSubjectDN()))
                        chainFinished = true;
                    else
                        parentSubject = certs[i].getIssuerDN();
                }
            }
        }

        // The chain runs from the signer certificate upward. It is empty if the signer certificate
        // is not among the certificates, and it lacks a self-signed root if a parent is absent.
        X509Certificate[] result = new X509Certificate[certChain.size()];
        certChain.copyInto(result);
        return result;
    }


}
