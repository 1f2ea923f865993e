package alvitor.util;

import alvitor.CTException;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.security.rsa.RSAKeyPairGenerator;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509Extensions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.Vector;

/**
 * Some services that do not fit well anywhere else.
 */
public class Util {

  /**
   * Converts an array of standard Java certificate into an array of
   * IAIK certificates.
   */
  public static X509Certificate[] convertCertificates(Certificate[] certs)
  throws CertificateException {
    // A null array gives null, and null entries stay null through convertCertificate.
    if (certs == null)
      return null;
    X509Certificate[] ret = new X509Certificate[certs.length];
    for (int i=0; i<certs.length; i++)
      ret[i] = convertCertificate(certs[i]);
    return ret;
  }

  /**
   * Converts a Java certificate into an IAIK certificate.
   */
  public static X509Certificate convertCertificate(Certificate cert)
  throws CertificateException {
    // Re-parses the DER encoding, so any Certificate implementation is accepted. Encoding failures
    // surface as CertificateException.
    if (cert == null)
      return null;
    else
      return new X509Certificate(cert.getEncoded());
  }

  /**
   * Returns the actual date.
   */
  public static Date today() {
    return new Date();
  }

  /**
   * Provides a call to create a certificate for an issuerName and subjectName and
   * sign the certificate with the issuerKey.
   */
  public static X509Certificate createCertificate(Name subjectName, PublicKey subjectKey,
      Name issuerName, PrivateKey issuerKey, BigInteger serial, AlgorithmID algorithm, int months) {
      return createCertificate(subjectName, subjectKey, issuerName, issuerKey, serial, algorithm, months, null);
    }

  /**
   * Provides a call to create a certificate for an issuerName and subjectName and
   * sign the certificate with the issuerKey.
   */
  public static X509Certificate createCertificate(Name subjectName, PublicKey subjectKey,
    Name issuerName, PrivateKey issuerKey, BigInteger serial, AlgorithmID algorithm, int months,
    X509Extensions extensions) {
    X509Certificate certificate = new X509Certificate();
    try {
      certificate.setSerialNumber(serial);
      certificate.setSubjectDN(subjectName);
      certificate.setPublicKey(subjectKey);
      certificate.setIssuerDN(issuerName);
      // validFrom is reused. Its current time becomes notBefore, then it is moved by months for
      // notAfter. For example, created on 31 January with months 1, notAfter falls on 28 or 29
      // February, because GregorianCalendar clamps the day.
      GregorianCalendar validFrom = new GregorianCalendar();
      certificate.setValidNotBefore(validFrom.getTime());
      validFrom.add(GregorianCalendar.MONTH, months);
      certificate.setValidNotAfter(validFrom.getTime());
      if (extensions != null) {
            Enumeration enumExt = extensions.listExtensions();
            while (enumExt.hasMoreElements()) {
              // Every element must be a V3Extension; otherwise the cast fails and is reported as
              // the RuntimeException below.
              certificate.addExtension( (V3Extension) enumExt.nextElement());
            }
          }
      // Signing must come last, because the signature covers every field set above.
      certificate.sign(algorithm, issuerKey);
    } catch (Exception e) {
      // Every failure, including signing, becomes an unchecked exception that carries only the
      // message.
      throw new RuntimeException("Error creating the certificate: " + e.getMessage());
    }
    return certificate;
  }

  /**
   * Creates an RSA key pair with length 1024 bit.
   */
  public static KeyPair newKeyPair() {
    return newKeyPair("RSA", 1024);
  }

  /**
   * Creates a new key pair for the given algorithm and length.
   */
  public static KeyPair newKeyPair(String algorithm, int length) {
    KeyPairGenerator keyPairGenerator;
    try {
      // Asks the IAIK provider by name. If the algorithm or provider is unavailable, the caller
      // gets null rather than an exception.
      keyPairGenerator = KeyPairGenerator.getInstance(algorithm, "IAIK");
    } catch (Exception e) {
      return null;
    }
    // length is in bits, for example 1024 for the default RSA pair.
    keyPairGenerator.initialize(length);
    return keyPairGenerator.generateKeyPair();
  }

  /**
   * Creates a new RSA key pair for the given public exponent and length.
   */
  public static KeyPair newKeyPair(byte[] publicExponent, int length) {
    RSAKeyPairGenerator keyPairGenerator = new RSAKeyPairGenerator();
    // publicExponent is read as a signed big-endian number, so a leading byte of 0x80 or above
    // makes it negative. For example, {0x01, 0x00, 0x01} gives 65537.
    keyPairGenerator.initialize(length, new BigInteger(publicExponent),
        new SecureRandom());
    return keyPairGenerator.generateKeyPair();
  }

  /**
   * Creates a new certificate chain consisting of one self signed certificate
   * for the given key pair and name.
   */
  public static X509Certificate[] newCertificateChain(KeyPair keyPair, Name name) {
    X509Certificate[] chain = new X509Certificate[1];
    // Subject and issuer are the same name, and the pair's own private key signs. The certificate
    // is valid for 12 months and gets a random non-negative serial below 2^128.
    chain[0] = createCertificate(name, keyPair.getPublic(), name,
        keyPair.getPrivate(),
        new BigInteger(128, new Random()),
        AlgorithmID.sha256WithRSAEncryption, 12, null);
    return chain;
  }

  /**
   * Creates a new certificate chain consisting of a newly issued
   * certificate for the given public key and name, and the given certificate
   * chain of the issuer that has issued this certificate and his issuer and so
   * on.
   */
  public static X509Certificate[] newCertificateChain(PublicKey publicKey,
      Name name, PrivateKey issuerPrivateKey, X509Certificate[] issuerChain) {
    return newCertificateChain(publicKey, name, issuerPrivateKey, issuerChain, null);
  }

  public static X509Certificate[] newCertificateChain(PublicKey publicKey,
      Name name, PrivateKey issuerPrivateKey, X509Certificate[] issuerChain, X509Extensions extensions) {
    // Index 0 holds the new certificate and the issuer chain follows unchanged, so a 2-element
    // issuer chain gives 3 entries. issuerChain must be non-empty.
    X509Certificate[] chain =
      new X509Certificate[issuerChain.length+1];
    for (int i=0; i<issuerChain.length; i++)
      chain[i+1] = issuerChain[i];
    // The issuer name is taken from the subject of issuerChain[0], so that entry has to belong to
    // issuerPrivateKey.
    chain[0]= createCertificate(name, publicKey, (Name) issuerChain[0].getSubjectDN(), issuerPrivateKey,
        new BigInteger(128, new Random()),
        AlgorithmID.sha256WithRSAEncryption, 12, extensions);
    return chain;
  }

  /**
   * Ask method - prompt for a response, displays prompt.
   */
  public static String ask(String prompt) {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    System.out.print(prompt);
    String answer = "";
    // Prompts once, then keeps reading until a non-empty line arrives, or null at the end of the
    // input. Read errors are ignored and reading retries.
    while ("".equals(answer)) {
      try {
        answer = in.readLine();
      } catch (Exception e) {
      }
    }
    return answer;
  }

  /**
   * Add certificates from array b to array a.
   * @return Array that contains all certificates from a and b,
   *         without duplicates.
   */
  public static X509Certificate[] addCertsTo(X509Certificate[] a, X509Certificate[] b) {
    // Vector.contains compares with equals, so duplicates are found by certificate equality, not
    // identity. Order is first occurrence, with a before b.
    Vector result = new Vector();
    if (a != null) {
      for (int i = 0; i < a.length; i++)
        if (a[i] != null && !result.contains(a[i]))
          result.addElement(a[i]);
    }
    if (b != null) {
      for (int i = 0; i < b.length; i++)
        if (b[i] != null && !result.contains(b[i]))
          result.addElement(b[i]);
    }

    X509Certificate[] resultArray = new X509Certificate[result.size()];
    Enumeration e = result.elements();
    for (int i = 0; e.hasMoreElements(); i++) {
      resultArray[i] = (X509Certificate) e.nextElement();
    }
    return resultArray;
  }
  public static X509Certificate[] sortCertificateChain(X509Certificate[] chain_in) throws CTException {
    // A single certificate is returned as is, unchecked. An empty array ends in the CTException
    // below, because no end entity is found.
    if (chain_in.length == 1) return chain_in;

    //length of the chain
    int size = chain_in.length;

    int[] isIssuedBy = new int[size]; //position of the certificate that issues the current certificate in the incoming chain
    boolean[] isIssuing = new boolean[size]; //there is a certificate that is issued by the current certificate

    // For each certificate, finds the position whose subject equals its issuer; when several
    // match, the last one wins. A self-signed root points to itself, so it counts as issuing.
    for (int i=0; i<size; i++) {
      isIssuedBy[i] = -1;
      Name name = (Name) chain_in[i].getIssuerDN();

      for (int j=0; j<size; j++) {
        if (name.equals(chain_in[j].getSubjectDN())) {
          isIssuedBy[i] = j;
          isIssuing[j] = true;
        }
      }
    }

    // lookup the position of the certificate which does not issue another certificate -
    // this has to be the end entity certificate
    int firstEntry = -1;
    for (int i=0; i<size; i++) {
      if (!isIssuing[i]) {
        if (firstEntry == -1) firstEntry = i;
        else throw new CTException("The list of certificates should contain only 1 certificate signing no other certificates");
      }
    }
    // throw a CTException if the pre-process (above) does not work
    if (firstEntry == -1) {
      throw new CTException("The list of certificates should contain only 1 certificate signing no other certificates");
    }

    X509Certificate[] chain_out = new X509Certificate[size];
    // follow the issuer links starting at the end entity certificate
    for (int i=0; i<size; i++) {
      // Walks from the end entity along issuer links, so E, I, R in any input order gives [E, I,
      // R]. It throws only if a missing issuer is reached before all size entries are filled.
      if (firstEntry != -1) chain_out[i] = chain_in[firstEntry];
      else throw new CTException("Cannot reorder certificates. Chain not linear.");

      firstEntry = isIssuedBy[firstEntry];
    }

    return chain_out;
  }
}
