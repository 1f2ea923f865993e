package com.jaldefen.certificate.repository;

import com.jaldefen.interfaces.IntegrityController;

import iaik.utils.CryptoUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Integrity controller che calcola un HMAC del documento che gli arriva,
 * con una chiave derivata dalla password.
 */
public class HmacIntegrityController implements IntegrityController {

    private Mac mac = null;

    /** Restituisce una copia del codice cifrato del documento
     * @param document documento di cui si vuole ottenere il codice cifrato
     * @param password password per la creazione della chiave per il calcolo del MAC
     * @return una copia del MAC calcolato sul documento
     * @exception IntegrityControllerException lanciato in caso di errore durante il calcolo del MAC
     */
    public byte[] sign(byte[] document, String password) throws IntegrityControllerException {
        try {
            mac = Mac.getInstance("HMAC/SHA");
        } catch (NoSuchAlgorithmException e){
            throw new IntegrityControllerException(IntegrityControllerException.ICE_HASH_ERROR);
        }

        byte[] result = null;

        // creo la chiave segreta
        if (password == null)
            throw new IntegrityControllerException(IntegrityControllerException.ICE_NULL_PARAMETER);
        SecretKey sk = createKey(password);
        if (sk == null)
            throw new IntegrityControllerException(IntegrityControllerException.ICE_INVALID_KEY);
        try {
            mac.init(sk);
        } catch (java.security.InvalidKeyException e) {
            throw new IntegrityControllerException(IntegrityControllerException.ICE_INVALID_KEY);
        }

        result = mac.doFinal(document);
        // re-inizializzo il MAC
        try {
            mac = Mac.getInstance("HMAC/SHA");
        } catch (NoSuchAlgorithmException e) {}

        return result;
    }

    /** Verifica il codice cifrato del documento
     * @param document documento di cui si vuol verificare la firma
     * @param calculatedCode codice cifrato del documento
     * @param password password per la creazione della chiave per il calcolo del MAC
     * @return true se il codice di verifica e' corretto, false altrimenti
     * @exception IntegrityControllerException lanciato in caso di errore durante il calcolo del MAC
     */
    public boolean verify(byte[] document, byte[] calculatedCode, String password) throws IntegrityControllerException {
        byte[] buf = sign(document, password);

        if (CryptoUtils.equalsBlock(buf, calculatedCode))
            return true;
        else
            return false;
    }

    private SecretKey createKey(String password) {
        final String provider = "IAIK";
        final String keyTypeName = "PKCS#12"; //Algoritmo da usare per la conversione a SecretKey

        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
        SecretKeyFactory keyFac = null;
        try {
            keyFac = SecretKeyFactory.getInstance(keyTypeName, provider);
        } catch (Exception e) {
            return null;
        }

        SecretKey sk = null;
        try {
            sk = keyFac.generateSecret(pbeKeySpec);
        } catch (Exception e) {}
        return sk;
    }
}
