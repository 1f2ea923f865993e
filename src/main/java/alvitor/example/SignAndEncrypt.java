/*
 * Runs one round trip through the crypto server classes. It generates a 2048-bit RSA key pair and
 * a certificate chain for a fixed subject name, signs the named file into implicit PKCS#7 and
 * verifies that signature. It then encrypts the file's bytes for the first certificate and
 * decrypts them with the matching private key, printing sizes and results.
 */
package alvitor.example;

import alvitor.crypto.server.Document;
import alvitor.crypto.server.Encrypter;
import alvitor.crypto.server.SignedDocument;
import alvitor.crypto.server.Signer;
import alvitor.util.Util;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.security.KeyPair;
import java.util.Arrays;

/**
 * Example: makes a key pair and a self-signed certificate, signs the file named on the command
 * line, verifies the signature, encrypts the file for the certificate and decrypts it again.
 */
public class SignAndEncrypt {

  public static void main(String[] args) throws Exception {
    // Exactly one argument, the file path, is accepted; anything else exits with status 2.
    if (args.length != 1) {
      System.err.println("usage: SignAndEncrypt <file>");
      System.exit(2);
    }
    // The IAIK provider is registered before any key generation, signing or encryption below.
    IAIK.addAsProvider();

    KeyPair keys = Util.newKeyPair("RSA", 2048);
    Name name = new Name();
    name.addRDN(ObjectID.country, "IT");
    name.addRDN(ObjectID.commonName, "Example User");
    X509Certificate[] chain = Util.newCertificateChain(keys, name);
    System.out.println("Certificate: " + chain[0].getSubjectDN() + ", serial " + chain[0].getSerialNumber());

    // The file is read twice: here in full for encryption and the final comparison, and again
    // below as a stream for signing.
    byte[] content = new Document(args[0]).getInputStream().readAllBytes();
    Signer signer = new Signer();
    SignedDocument signed = signer.signImplicit(new FileInputStream(args[0]), keys.getPrivate(), chain);
    System.out.println("Signed " + args[0] + ": " + signed.getInputStream().readAllBytes().length + " bytes of PKCS#7");
    // The Signer keeps the outcome of this call, so getValidSignerCertificates on the next line
    // reports on it.
    boolean valid = signer.verifyAll(signed);
    System.out.println("Signature valid: " + valid + ", signer " + signer.getValidSignerCertificates()[0].getSubjectDN());

    Encrypter encrypter = new Encrypter();
    byte[] encrypted = encrypter.encrypt(content, chain[0]).getInputStream().readAllBytes();
    System.out.println("Encrypted for the certificate: " + encrypted.length + " bytes of PKCS#7");
    byte[] decrypted = encrypter.decrypt(encrypted, keys.getPrivate());
    System.out.println("Decrypted: " + decrypted.length + " bytes, same as the file: " + Arrays.equals(content, decrypted));
  }
}
