package com.jaldefen.interfaces;

import com.jaldefen.certificate.repository.IntegrityControllerException;

public interface IntegrityController {
    /**
     * genera firma
     *
     * @param document documento oggetto di firma
     * @param algorithm algoritmo di firma
     * @return firma del documento
     * @throws IntegrityControllerException errore su firma documento
     */
    public byte[] sign(byte[] document, String algorithm) throws IntegrityControllerException;

     /**
   * verifica firma
   * @param signature firma
   * @param signedDocument documento firmato
   * @param algorithm algoritmo di firma
   * @return esito della verifica
   * @throws IntegrityControllerException segnala errore nella verifica
   */
  public boolean verify(byte[] signature,byte[] signedDocument,String algorithm) throws
      IntegrityControllerException;

}
