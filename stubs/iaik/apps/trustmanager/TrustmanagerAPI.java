// Stand-in for the IAIK trust manager class of the same name: the trust manager's questions about
// certificates, over the environment (api.TrustEnv). Chains are built and checked with the JDK's
// PKIX classes towards the certificates whose trust record says trusted; validity comes from the
// certificate's dates and revocation from the stored CRLs.
package iaik.apps.trustmanager;

import iaik.apps.trustmanager.api.TrustEnv;
import iaik.apps.trustmanager.trust.PurposeProperties;
import iaik.apps.trustmanager.trust.TrustProperties;
import iaik.apps.trustmanager.trust.TrustRecord;
import iaik.apps.trustmanager.utils.Integrity;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class TrustmanagerAPI {

  public TrustmanagerAPI() {
  }

  /** Starts with empty stores. */
  public void init() {
    TrustEnv.clear();
  }

  /** Reads the environment in path, checking its files with the password. */
  public void load(String path, char[] password) throws IOException, TrustmanagerException {
    try {
      TrustEnv.load(path, password);
    } catch (IOException | TrustmanagerException e) {
      throw e;
    } catch (Exception e) {
      throw new TrustmanagerException("Cannot read the trust manager files: " + e.getMessage());
    }
  }

  public void store() throws IOException {
    TrustEnv.store();
  }

  public boolean isModified() {
    return TrustEnv.isModified();
  }

  /** Protects the stored files with the new password; the old one must be the one in use. */
  public static void changePassword(char[] oldPassword, char[] newPassword) throws Exception {
    if (!Integrity.isPassword(oldPassword))
      throw new TrustmanagerException("Wrong password");
    Integrity.setPassword(newPassword);
    TrustEnv.store();
  }

  /** Keeps the CRL, replacing an older one of the same issuer fetched from the same distribution point. */
  public void putCRL(X509CRL crl, String distributionPoint) throws IOException {
    String key = distributionPoint + " " + crl.getIssuerX500Principal().getName();
    synchronized (TrustEnv.class) {
      X509CRL kept = TrustEnv.crls.get(key);
      if (kept == null || !crl.getThisUpdate().before(kept.getThisUpdate()))
        TrustEnv.crls.put(key, crl);
      TrustEnv.setModified();
    }
  }

  public Vector getCertificates() {
    synchronized (TrustEnv.class) {
      return new Vector<>(TrustEnv.certificates.values());
    }
  }

  /** The certificates for this e-mail address, in the subject or the alternative names. */
  public X509Certificate[] getCertificates(String email) throws TransientTmException {
    List<X509Certificate> found = new ArrayList<>();
    for (Object o : getCertificates()) {
      X509Certificate certificate = (X509Certificate) o;
      boolean match = email.equalsIgnoreCase(((Name) certificate.getSubjectDN()).getRDN(ObjectID.emailAddress));
      try {
        Collection<List<?>> names = certificate.getSubjectAlternativeNames();
        if (names != null)
          for (List<?> name : names)
            match |= ((Integer) name.get(0)) == 1 && email.equalsIgnoreCase((String) name.get(1));
      } catch (Exception e) {
        throw new TransientTmException(e.getMessage());
      }
      if (match)
        found.add(certificate);
    }
    return found.toArray(new X509Certificate[0]);
  }

  public X509Certificate[] getCertificates(Name subject) throws TransientTmException {
    List<X509Certificate> found = new ArrayList<>();
    for (Object o : getCertificates())
      if (subject.equals(((X509Certificate) o).getSubjectDN()))
        found.add((X509Certificate) o);
    return found.toArray(new X509Certificate[0]);
  }

  private static TrustRecord record(X509Certificate certificate) {
    synchronized (TrustEnv.class) {
      return TrustEnv.records.get(TrustEnv.id(certificate));
    }
  }

  private static boolean trustedItself(X509Certificate certificate) {
    TrustRecord record = record(certificate);
    return record != null && record.getTrustProperties().getTrust() == TrustProperties.TRUSTED;
  }

  /**
   * The chain from the certificate up to a trusted one, built by PKIX at the present time; none when
   * the stored CRL of its issuer revokes a CA certificate of the chain.
   */
  private X509Certificate[] build(X509Certificate certificate) throws Exception {
    Set<TrustAnchor> anchors = new HashSet<>();
    for (Object o : getCertificates())
      if (trustedItself((X509Certificate) o))
        anchors.add(new TrustAnchor((X509Certificate) o, null));
    X509CertSelector target = new X509CertSelector();
    target.setCertificate(certificate);
    PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, target);
    parameters.setRevocationEnabled(false);
    parameters.setDate(new Date());
    parameters.addCertStore(java.security.cert.CertStore.getInstance("Collection",
        new CollectionCertStoreParameters(getCertificates())));
    PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parameters);
    List<java.security.cert.Certificate> path = new ArrayList<>(result.getCertPath().getCertificates());
    path.add(result.getTrustAnchor().getTrustedCert());
    X509Certificate[] chain = iaik.utils.Util.convertCertificateChain(path.toArray(new java.security.cert.Certificate[0]));
    for (int i = 1; i < chain.length; i++)
      if (getRevocationStatus(chain[i], null).status == RevocationStatus.REVOKED)
        throw new CertPathBuilderException("Revoked CA certificate in the chain: " + chain[i].getSubjectDN());
    return chain;
  }

  /** Trusted itself, or reached by a valid chain from a trusted certificate. */
  public boolean isTrusted(X509Certificate certificate) throws TransientTmException {
    if (trustedItself(certificate))
      return true;
    try {
      build(certificate);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** The chain from the certificate up to the trusted certificate it rests on. */
  public X509Certificate[] getCertificateChain(X509Certificate certificate) throws TransientTmException {
    if (trustedItself(certificate))
      return new X509Certificate[] {certificate};
    try {
      return build(certificate);
    } catch (Exception e) {
      throw new TransientTmException("No trusted chain: " + e.getMessage());
    }
  }

  /** The key usage of a trusted certificate, narrowed to the purposes of its trust record. */
  public TrustedKeyUsage getTrustedKeyUsage(X509Certificate certificate) throws TransientTmException {
    TrustedKeyUsage usage = new TrustedKeyUsage();
    if (!isTrusted(certificate))
      return usage;
    boolean[] bits = certificate.getKeyUsage();
    usage.digitalSignature = bits == null || bits[0];
    usage.nonRepudiation = bits == null || bits[1];
    usage.encipherment = bits == null || bits[2] || bits[3];
    TrustRecord record = record(certificate);
    PurposeProperties purposes = record == null ? null : record.getPurposeProperties();
    if (purposes != null) {
      usage.digitalSignature &= purposes.isDigitalSignature();
      usage.nonRepudiation &= purposes.isNonRepudiation();
      usage.encipherment &= purposes.isEncipherment();
    }
    return usage;
  }

  /** From the certificate's dates at the given time (null: now). */
  public int getValidityStatus(X509Certificate certificate, Date date) {
    Date at = date == null ? new Date() : date;
    if (at.before(certificate.getNotBefore()))
      return ValidityStatus.NOT_YET_VALID;
    if (at.after(certificate.getNotAfter()))
      return ValidityStatus.EXPIRED;
    if (certificate.getNotAfter().getTime() - at.getTime() < ValidityStatus.EXPIRING_DAYS * 86400000L)
      return ValidityStatus.EXPIRING_SOON;
    return ValidityStatus.VALID;
  }

  /** From the newest stored CRL that its issuer signed; without one, from the trust settings. */
  public RevocationStatus getRevocationStatus(X509Certificate certificate, Date date) {
    for (Object o : getCertificates()) {
      X509Certificate issuer = (X509Certificate) o;
      if (!issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
        continue;
      X509CRL newest = null;
      synchronized (TrustEnv.class) {
        for (X509CRL crl : TrustEnv.crls.values()) {
          try {
            if (!crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
              continue;
            crl.verify(issuer.getPublicKey());
            if (newest == null || !crl.getThisUpdate().before(newest.getThisUpdate()))
              newest = crl;
          } catch (Exception e) {
            // not signed by this issuer
          }
        }
      }
      if (newest != null)
        return new RevocationStatus(newest.isRevoked(certificate) ? RevocationStatus.REVOKED : RevocationStatus.NOT_REVOKED);
      TrustRecord issuerRecord = record(issuer);
      if (issuerRecord != null && issuerRecord.getTrustProperties().getRevVerificationIssuedCerts()
          && !issuer.equals(certificate))
        return new RevocationStatus(RevocationStatus.UNKNOWN);
    }
    TrustRecord own = record(certificate);
    return new RevocationStatus(own != null && own.getTrustProperties().getRevVerification()
        ? RevocationStatus.UNKNOWN : RevocationStatus.NOT_CHECKED);
  }
}
