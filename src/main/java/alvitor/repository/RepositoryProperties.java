package alvitor.repository;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Die Properties die bei eine Instazierung des Repositorys gesetzt werden
 * müssen. Viele der Properties lassen sich auch zur Laufzeit noch ändern,
 * aber der Use Case bitte berücksichtigen!!!
 *
 * <table border="1">
 * <tr align="center"><b><td><font COLOR="#0000FF" size="+1">Property</font></td>
 *<td><font COLOR="#0000FF" size="+1">Standardwert</font></td>
 *<td><font COLOR="#0000FF" size="+1">Erklärung</font></td>
 *<td><font COLOR="#0000FF" size="+1">Instanzierung geprüft</font></td></b></tr>
 *
 *<tr align="center"><td>repository.alias.encryption.current</td>
 *<td>Crypt_Keypair</td>
 *<td>Alias des "momentanen" Schlüssel zur Dechiffrierung von Nachrichten
 *	   der im Repository gespeichert wird</td>
 *<td>nein</td></tr>
 *<tr align="center"><td>repository.alias.encryption.pending</td>
 *<td>Pending_Crypt_Keypair</td>
 *<td>Alias des "zukünftigen" Schlüssel zur Dechiffrierung von Nachrichten
 *	   der im Repository gespeichert wird</td>
 *<td>nein</td></tr>
 *<tr align="center"><td>repository.alias.signature.current</td>
 *<td>Sign_Keypair</td>
 *<td>Alias des "momentanen" Schlüssel zur Unterschrift
 *	   von Daten im Repository gespeichert</td>
 *<td>nein</td></tr>
 *<tr align="center"><td>repository.alias.signature.pending</td>
 *<td>Pending_Sign_Keypair</td>
 *<td>Alias des "zukünftigen" Schlüssel zur Unterschrift
 *	   von Daten im Repository gespeichert</td>
 *<td>nein</td></tr>
 *<tr align="center"><td>repository.alias.ca</td>
 *<td>CA_Certificate_Chain</td>
 *<td>Alias für die Bürgen-Zertifikatskette im Repository gespeichert</td>
 *<td>nein</td></tr>
 *<tr align="center"><td>repository.signature.key.type</td>
 *<td>RSA</td>
 *<td>Typ des Schlüssels in Repository für Signatur verwendet</td>
 *<td>nein</td></tr>
 *<tr align="center"><td>repository.signature.key.length</td>
 *<td>2048</td>
 *<td>Länge des Schlüssels (Bits) in Repository für Signatur verwendet</td>
 *<td>nein</td></tr>
 *<tr align="center"><td>repository.encryption.key.type</td>
 *<td>RSA</td>
 *<td>Typ des Schlüssels in Repository für Chiffrierung verwendet</td>
  *<td>nein</td></tr>
 *<tr align="center"><td>repository.encryption.key.length</td>
 *<td>2048</td>
 *<td>Länge des Schlüssels (Bits) in Repository für Chiffrierung verwendet</td>
 *<td>nein</td></tr>
 *<tr align="center"><td>repository.smartcard.dll</td>
 *<td>null</td>
 *<td>Name der vom Benutzer bereitgestellten SmardCard.dll, in der die
 *     verschiedene/herstellerspezifischen SmartCards eingetragen sind.
 *     (Wichtig beim Einsatz der Klasse CT2.java die
 *                selbständig auf das SmartCardRepository zugreift].</td>
 *<td>nein</td></tr>
 *<tr align="center"><td>repository.signature.usage</td>
 *<td>000000000</td>
 *<td>Integerlänge der [repository.signature...]Properties, die gesetzt werden
 *	müssen, damit ein Zertifikat im Repository für Signieren verwendet
 *	werden kann.</td>
 *<td>ja</td></tr>
 *<tr align="center"><td>repository.signature.usage.checkall</td>
 *<td>false</td>
 *<td>Bestimmt ob bei Einsatz des Repositorys im keyUsage Mode alle Werte
 *	müssen true sein. Falls false genügt es, dass mindestens einer von
 *    den Werten der [repository.signature...] Properties True ist.</td>
 *<td>ja</td></tr>
 *<tr align="center"><td>repository.encryption.usage</td>
 *<td>000000000</td>
 *<td>Integerlänge der [repository.encryption...]Properties, die gesetzt werden
 *	müssen, damit ein Zertifikat im Repository für Verschlüsseln verwendet
 *	werden kann.</td>
 *<td>ja</td></tr>
 *<tr align="center"><td>repository.encryption.usage.checkall</td>
 *<td>false</td>
 *<td>Bestimmt ob bei Einsatz des Repositorys im keyUsage Mode alle Werte
 *	müssen true sein. Falls false genügt es, dass mindestens einer von
 *    den Werten der [repository.enryption...] Properties True ist.</td>
 *<td>ja</td></tr>
 *<tr align="center"><td>repository.ca.usage</td>
 *<td>000000000</td>
 *<td>Integerlänge der [repository.ca...]Properties, die gesetzt werden
 *	müssen, damit ein Zertifikat im Repository für Bürge (CA) verwendet
 *	werden kann.</td>
 *<td>ja</td></tr>
 *<tr align="center"><td>repository.ca.usage.checkall</td>
 *<td>false</td>
 *<td>Bestimmt ob bei Einsatz des Repositorys im keyUsage Mode alle Werte
 *	müssen true sein. Falls false genügt es, dass mindestens einer von
 *    den Werten der [repository.ca...] Properties True ist.</td>
 *<td>ja</td></tr>
 *</table>
 */

public class RepositoryProperties extends Properties implements RepositoryConstants {

  public static final String ENCRYPTION_ALIAS_P = "repository.alias.encryption.current";
  public static final String PENDING_ENCRYPTION_ALIAS_P = "repository.alias.encryption.pending";
  public static final String SIGNATURE_ALIAS_P = "repository.alias.signature.current";
  public static final String PENDING_SIGNATURE_ALIAS_P = "repository.alias.signature.pending";
  public static final String CA_ALIAS_P = "repository.alias.ca";
  public static final String SIGNATURE_KEY_TYPE_P = "repository.signature.key.type";
  public static final String SIGNATURE_KEY_LENGTH_P = "repository.signature.key.length";
  public static final String ENCRYPTION_KEY_TYPE_P = "repository.encryption.key.type";
  public static final String ENCRYPTION_KEY_LENGTH_P = "repository.encryption.key.length";
  public static final String SMARTCARD_DLL_P = "repository.smartcard.dll";
  public static final String USAGE_SIGN_P = "repository.signature.usage";
  public static final String USAGE_SIGN_CHECKALL_P = "repository.signature.usage.checkall";
  public static final String USAGE_ENCIPHER_P = "repository.encryption.usage";
  public static final String USAGE_ENCIPHER_CHECKALL_P = "repository.encryption.usage.checkall";
  public static final String USAGE_CA_P = "repository.ca.usage";
  public static final String USAGE_CA_CHECKALL_P = "repository.ca.usage.checkall";

  private static String DEFAULTS = ENCRYPTION_ALIAS_P + "=Crypt_Keypair\n" +
                                   PENDING_ENCRYPTION_ALIAS_P + "=Pending_Crypt_Keypair\n" +
                                   SIGNATURE_ALIAS_P + "=Sign_Keypair\n" +
                                   PENDING_SIGNATURE_ALIAS_P + "=Pending_Sign_Keypair\n" +
                                   CA_ALIAS_P + "=CA_Certificate_Chain\n" +
                                   SIGNATURE_KEY_TYPE_P + "=RSA\n" +
                                   SIGNATURE_KEY_LENGTH_P + "=2048\n" +
                                   ENCRYPTION_KEY_TYPE_P + "=RSA\n" +
                                   ENCRYPTION_KEY_LENGTH_P + "=2048\n" +

                                   USAGE_SIGN_P + "=000000000\n" +
                                   USAGE_ENCIPHER_P + "=000000000\n" +
                                   USAGE_CA_P + "=000000000\n" ;

  private static String[] BOOLEAN_WORDS = new String[]{"true", "false",
                                                       "yes", "no",
                                                       "si", "no",
                                                       "ja", "nein",
                                                       "oui", "non",
                                                       "ok", "ko" };

  private static Properties defaultProperties() {
    Properties props = new Properties();

    try {
       props.load(new ByteArrayInputStream(DEFAULTS.getBytes()));
    }
    catch (Exception e) {}

    return props;
  }

  public RepositoryProperties() {
      super(defaultProperties());
  }

  public RepositoryProperties(String fileName) throws RepositoryException {
      super(defaultProperties());
      try (FileInputStream in = new FileInputStream(fileName)) {
          this.load(in);
      }
      catch(Exception e) {
          throw new RepositoryException("Error loading repositoy properties file.");
      }
  }

  public boolean getBooleanProperty(String key, boolean defaultValue) {

      String value = getProperty(key);

      if(value == null) return defaultValue;

      boolean found = false;
      boolean trueResult = false;

      // Wörter an geraden Positionen bedeuten "wahr", an ungeraden "falsch"
      for(int i=0; !found && i < BOOLEAN_WORDS.length; i++)
          if(found |= value.equalsIgnoreCase(BOOLEAN_WORDS[i]))
              trueResult = (i%2 == 0);

      return found ? trueResult : defaultValue;
  }

  public int getIntProperty(String key, int defaultValue) {

      String value = getProperty(key);

      if(value == null || value.length() == 0) return defaultValue;

      return Integer.parseInt(value);
  }

}
