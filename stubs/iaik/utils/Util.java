// Stand-in for the IAIK class of the same name: certificate conversion.
package iaik.utils;

import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class Util {

  private Util() {
  }

  /** Each certificate as an iaik X509Certificate; those that already are stay as they are. */
  public static X509Certificate[] convertCertificateChain(Certificate[] chain) throws CertificateException {
    X509Certificate[] result = new X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++)
      result[i] = chain[i] instanceof X509Certificate ? (X509Certificate) chain[i]
          : new X509Certificate(chain[i].getEncoded());
    return result;
  }
}
