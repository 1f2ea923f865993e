// Stand-in for the IAIK class of the same name: a certificates-only PKCS#7 SignedData, read and
// written with the JDK's certificate path encoding.
package iaik.pkcs;

import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

public class PKCS7CertList {

  private X509Certificate[] certificates;

  public PKCS7CertList() {
  }

  public PKCS7CertList(InputStream in) throws PKCSException {
    try {
      certificates = iaik.utils.Util.convertCertificateChain(
          CertificateFactory.getInstance("X.509").generateCertPath(in, "PKCS7").getCertificates()
              .toArray(new java.security.cert.Certificate[0]));
    } catch (Exception e) {
      throw new PKCSException("Not a PKCS#7 certificate list: " + e.getMessage());
    }
  }

  public void setCertificateList(X509Certificate[] certificates) {
    this.certificates = certificates;
  }

  public X509Certificate[] getCertificateList() {
    return certificates;
  }

  public byte[] toByteArray() throws PKCSException {
    try {
      return CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certificates)).getEncoded("PKCS7");
    } catch (Exception e) {
      throw new PKCSException("Cannot encode the certificate list: " + e.getMessage());
    }
  }
}
