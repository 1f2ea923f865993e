// Stand-in for the IAIK trust manager class of the same name: the purposes a certificate is trusted for.
package iaik.apps.trustmanager.trust;

import java.io.Serializable;

public class PurposeProperties implements Serializable {

  boolean digitalSignature, nonRepudiation, eMailProtection, keyEncipherment, dataEncipherment, keyAgreement,
      encipherOnly, decipherOnly, codeSigning, webServerAuthen, timeStamping, webClientAuthen, keyCertSign, cRLSign;

  public void setDigitalSignature() {
    digitalSignature = true;
  }

  public void setNonRepudiation() {
    nonRepudiation = true;
  }

  public void setEMailProtection() {
    eMailProtection = true;
  }

  public void setKeyEncipherment() {
    keyEncipherment = true;
  }

  public void setDataEncipherment() {
    dataEncipherment = true;
  }

  public void setKeyAgreement() {
    keyAgreement = true;
  }

  public void setEncipherOnly() {
    encipherOnly = true;
  }

  public void setDecipherOnly() {
    decipherOnly = true;
  }

  public void setCodeSigning() {
    codeSigning = true;
  }

  public void setWebServerAuthen() {
    webServerAuthen = true;
  }

  public void setTimeStamping() {
    timeStamping = true;
  }

  public void setWebClientAuthen() {
    webClientAuthen = true;
  }

  public void setKeyCertSign() {
    keyCertSign = true;
  }

  public void setCRLSign() {
    cRLSign = true;
  }

  public boolean isDigitalSignature() {
    return digitalSignature;
  }

  public boolean isNonRepudiation() {
    return nonRepudiation;
  }

  public boolean isEncipherment() {
    return keyEncipherment || dataEncipherment;
  }
}
