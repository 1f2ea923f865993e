// Stand-in for the IAIK trust manager class of the same name: the trust manager's environment, one
// per process. It holds the certificates, trust records and CRLs, and keeps them in three files
// (certificates, trust, crls) in its folder, each sealed with the password (utils.Integrity).
package iaik.apps.trustmanager.api;

import iaik.apps.trustmanager.trust.TrustRecord;
import iaik.apps.trustmanager.utils.Integrity;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrustEnv {

  private static String directory;
  /** The certificates by id (hex SHA-1 of the encoding), in the order added. */
  public static final Map<String, X509Certificate> certificates = new LinkedHashMap<>();
  /** Trust records by certificate id. */
  public static final Map<String, TrustRecord> records = new HashMap<>();
  /** CRLs by the distribution point they came from and their issuer. */
  public static final Map<String, X509CRL> crls = new LinkedHashMap<>();
  private static boolean modified;

  private TrustEnv() {
  }

  public static synchronized void initialize(String dir) {
    directory = dir;
    new File(dir).mkdirs();
  }

  public static String id(X509Certificate certificate) {
    try {
      StringBuilder id = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.toByteArray()))
        id.append(String.format("%02X", b));
      return id.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static synchronized void setModified() {
    modified = true;
  }

  public static synchronized boolean isModified() {
    return modified;
  }

  private static File file(String name) throws IOException {
    if (directory == null)
      throw new IOException("No trust manager environment");
    return new File(directory, name);
  }

  private static void write(String name, Object content) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(content);
    }
    try {
      Files.write(file(name).toPath(), Integrity.seal(bytes.toByteArray()));
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  private static Object read(File file, char[] password) throws Exception {
    byte[] data = Integrity.open(Files.readAllBytes(file.toPath()), password);
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
      return in.readObject();
    }
  }

  /** Writes the three files. */
  public static synchronized void store() throws IOException {
    ArrayList<byte[]> certs = new ArrayList<>();
    for (X509Certificate certificate : certificates.values())
      certs.add(certificate.toByteArray());
    LinkedHashMap<String, byte[]> revocations = new LinkedHashMap<>();
    try {
      for (Map.Entry<String, X509CRL> crl : crls.entrySet())
        revocations.put(crl.getKey(), crl.getValue().getEncoded());
    } catch (Exception e) {
      throw new IOException(e.getMessage(), e);
    }
    write("certificates", certs);
    write("trust", new HashMap<>(records));
    write("crls", revocations);
    modified = false;
  }

  /**
   * Reads the three files of dir, checked with the password; only once they are read do dir and the
   * password become the ones in use.
   */
  @SuppressWarnings("unchecked")
  public static synchronized void load(String dir, char[] password) throws Exception {
    for (String name : new String[] {"certificates", "trust", "crls"})
      if (!new File(dir, name).exists())
        throw new IOException("Missing trust manager file " + new File(dir, name));
    List<byte[]> certs = (List<byte[]>) read(new File(dir, "certificates"), password);
    Map<String, TrustRecord> trust = (Map<String, TrustRecord>) read(new File(dir, "trust"), password);
    Map<String, byte[]> revocations = (Map<String, byte[]>) read(new File(dir, "crls"), password);
    directory = dir;
    Integrity.setPassword(password);
    clear();
    for (byte[] der : certs) {
      X509Certificate certificate = new X509Certificate(der);
      certificates.put(id(certificate), certificate);
    }
    records.putAll(trust);
    for (Map.Entry<String, byte[]> crl : revocations.entrySet())
      crls.put(crl.getKey(), new X509CRL(new ByteArrayInputStream(crl.getValue())));
    modified = false;
  }

  public static synchronized void clear() {
    certificates.clear();
    records.clear();
    crls.clear();
  }
}
