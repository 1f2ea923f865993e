package com.jaldefen.certificate.repository;

import com.jaldefen.interfaces.IntegrityController;

import alvitor.smartcard.SmartCard;
import alvitor.smartcard.SmartCardMechanism;
import alvitor.smartcard.SmartCardObject;
import alvitor.smartcard.SmartCardReader;

import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

public class SmartCardIntegrityController implements IntegrityController {
    private String readerName = null;
    private X509Certificate certificate = null;

    public SmartCardIntegrityController(byte[] certBuf, String pkcs11name) throws IntegrityControllerException {
        if (certBuf == null || pkcs11name == null) throw new IntegrityControllerException(IntegrityControllerException.ICE_NULL_PARAMETER);

        try {
            certificate = new X509Certificate(certBuf);
        } catch (Exception e) { throw new IntegrityControllerException(IntegrityControllerException.ICE_BAD_CERTIFICATE_FORMAT); }

        if (pkcs11name.equalsIgnoreCase("ipmpki32.dll") || pkcs11name.equalsIgnoreCase("pkcs_11.dll") || pkcs11name.equalsIgnoreCase("gclib.dll"))
            readerName = pkcs11name;
        else
            throw new IntegrityControllerException(IntegrityControllerException.ICE_INVALID_SMARTCARD_DLL);
    }

    /**
     * Restituisce la firma del documento calcolata con la smart card
     * @param document documento di cui si vuole ottenere la firma
     * @param pin pin di accesso alla smart card
     * @return una copia della firma calcolata sul documento, oppure null se la smart card non e' presente
     * @exception IntegrityControllerException lanciato in caso di errore durante il calcolo della firma
     */
    public byte[] sign(byte[] document, String pin) throws IntegrityControllerException {
        byte[] hash = Utils.makeHash(document, "SHA1");
        byte[] result = null;
        if (hash == null) throw new IntegrityControllerException(IntegrityControllerException.ICE_HASH_ERROR);

        ConstructedType obj = new SEQUENCE();
        obj.addComponent(AlgorithmID.sha1.toASN1Object());
        obj.addComponent(new OCTET_STRING(hash));

        byte[] digest = DerCoder.encode(obj);

        SmartCardReader smartCardReader = null;
        SmartCard smartCard = null;
        SmartCardObject key = null;
        try {
            smartCardReader = new SmartCardReader(readerName);
            smartCard = smartCardReader.getSmartCard( 0 );
            if (smartCard.isPresent()) {
                smartCard.open(false, true);
                try {
                    smartCard.login(pin);
                } catch (Exception e) { throw new IntegrityControllerException(IntegrityControllerException.ICE_PASSWORD_ERROR); }

                if (readerName.startsWith("ipmpki32"))
                    key = smartCard.getPrivateKey("Sign_Keypair".getBytes(), 1024);
                else {
                    key = smartCard.getPrivateKey(certificate);
                }
                if (key == null) throw new IntegrityControllerException(IntegrityControllerException.ICE_SMARTCARD_ERROR);

                byte[] bufferSign = new byte[1024];
                int len;
                len = smartCard.sign(key, SmartCardMechanism.RSA_PKCS, digest, bufferSign);
                result = new byte[len];
                System.arraycopy(bufferSign, 0, result, 0, len);
                smartCard.close();
            }
        } catch (IntegrityControllerException e) {
            if (smartCard != null) smartCard.close();
            throw e;
        } catch (Exception e) {
            if (smartCard != null) smartCard.close();
            throw new IntegrityControllerException(IntegrityControllerException.ICE_SMARTCARD_ERROR);
        }
        return result;
    }

    /** Verifica la firma del documento con il certificato
     * @param document documento di cui si vuol verificare la firma
     * @param calculatedCode firma del documento
     * @param password non usata
     * @return true se la firma e' corretta, false altrimenti
     * @exception IntegrityControllerException lanciato in caso di errore durante la verifica della firma
     */
    public boolean verify(byte[] document, byte[] calculatedCode, String password) throws IntegrityControllerException {
        if (document == null || calculatedCode == null) throw new IntegrityControllerException(IntegrityControllerException.ICE_NULL_PARAMETER);

        Signature sgn = null;
        boolean ret = false;
        try {
            sgn = Signature.getInstance("SHA/RSA");
            sgn.initVerify(certificate);
            sgn.update(document);
            ret = sgn.verify(calculatedCode);
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {throw new IntegrityControllerException(IntegrityControllerException.ICE_INVALID_KEY);
        } catch (SignatureException e) {throw new IntegrityControllerException(IntegrityControllerException.ICE_SIGNATURE_VERIFICATION_ERROR);}

        return ret;
    }
}
