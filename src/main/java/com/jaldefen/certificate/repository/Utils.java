package com.jaldefen.certificate.repository;

import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Questa classe contiene alcuni metodi utili per le altre classi
 * del package.
 */
public class Utils {

    private Utils() {}

    /** Restituisce una stringa in esadecimale contenente la rappresentazione
    *   del byte passato come parametro */
    public static String toString(byte b) {
        StringBuffer res = new StringBuffer(2);
        byte msB = (byte)((b & 0xf0) >> 4);
        byte lsB = (byte)(b & 0x0f);
        res.append(new Character((char)(msB > 9 ?   'A'+msB-10 :   '0'+msB)));
        res.append(new Character((char)(lsB > 9 ?   'A'+lsB-10 :   '0'+lsB)));
        return res.toString();
    }

    /** Restituisce una stringa in esadecimale contenente la rappresentazione
    *   del byte array passato come parametro */
    public static String toString(byte buf[]) {
        return toString(buf, 0, buf.length);
    }

    /** Restituisce una stringa in esadecimale contenente la rappresentazione
    *   del byte array passato come parametro */
    public static String toString(byte buf[], int offset, int len) {
        int i;
        if (buf.length < offset+len) len = buf.length-offset;

        StringBuffer s = new StringBuffer(2*len);
        for (i=0; i<len; i++)
            s.append(toString(buf[offset+i]));
        return s.toString();
    }

    /** Costruisce un oggetto X509Certificate leggendolo da un file
    *   @param path il pathname del file da leggere
    */
    public static X509Certificate file2X509(String path) throws CertStoreException {
        X509Certificate cert = null;
        File f = new File(path);

        if (!f.exists())
            throw new CertStoreException(CertStoreException.REP_CANNOT_READ_CERT_FILE);

        InputStream in = null;
        try {
            in = new FileInputStream(f);
            cert = new X509Certificate(in);
        } catch (IOException e) {
            throw new CertStoreException(CertStoreException.REP_CANNOT_READ_CERT_FILE);
        } catch (CertificateException e) {
            throw new CertStoreException(CertStoreException.REP_BAD_CERTIFICATE_FORMAT);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }

        return cert;
    }

    /** Calcola l'hash del documento passato come parametro
    *   @param document il documento di cui si vuol calcolare l'hash
    */
    public static byte[] makeHash(byte[] document, String algo) {
        if (document == null) return null;

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algo);
        } catch(java.security.NoSuchAlgorithmException e) {
            return null;
        }
        md.update(document);

        return md.digest();
    }

    /** Scrive il buffer passato come parametro nel file di cui
    * abbiamo il pathname
    * @param buf il buffer da scrivere
    * @param path il pathname del file da scrivere
    * @return true se la scrittura e' andata a buon fine, false altrimenti
    */
    public static boolean buf2File(byte[] buf, String path) {
        FileOutputStream out = null;
        boolean res = true;

        try {
            out = new FileOutputStream(path, false);
            out.write(buf);
            out.flush();
        } catch (IOException e) {
            res = false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                res = false;
            }
        }
        return res;
    }

    /** Ritorna il contenuto del file di cui abbiamo il pathname
    * @param path il pathname del file da leggere
    * @return un buffer contenente il file oppure null se l'operazione non
    * e' riuscita
    */
    public static byte[] file2Buf(String path) {
        FileInputStream in = null;
        byte[] buf = null;

        try {
            in = new FileInputStream(path);
            // tutto il file, anche se available() ne indica meno
            buf = in.readAllBytes();
        } catch (IOException e) {
            buf = null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
        return buf;
    }
}
