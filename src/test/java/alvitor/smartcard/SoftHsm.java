package alvitor.smartcard;

import alvitor.smartcard.pkcs11.PKCS11Session;
import alvitor.smartcard.pkcs11.PKCS11Slot;
import alvitor.smartcard.pkcs11.nat.CryptokiWrapper;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The test run's smartcard: a SoftHSM2 token in a folder made fresh for the run (the one that
 * SOFTHSM2_CONF, set by the build, points into), with known PINs. The folder's lib/ holds the
 * module under the name pkcs_11.so, for code that accepts only the names of its card drivers.
 */
public final class SoftHsm {

  public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
  public static final String LABEL = "test token";
  public static final String USER_PIN = "1234";
  public static final String SO_PIN = "56785678";

  static {
    try {
      Path conf = Paths.get(System.getenv("SOFTHSM2_CONF"));
      Path dir = conf.getParent();
      if (Files.exists(dir.resolve("tokens")))
        try (Stream<Path> files = Files.walk(dir.resolve("tokens"))) {
          files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
      Files.createDirectories(dir.resolve("tokens"));
      Files.writeString(conf, "directories.tokendir = " + dir.resolve("tokens") + "\nobjectstore.backend = file\n");
      // lib/ is made by the build, before the test JVM starts, so that the loader searches it
      Path link = dir.resolve("lib/pkcs_11.so");
      if (!Files.isSymbolicLink(link))
        Files.createSymbolicLink(link, Paths.get(MODULE));
      Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", LABEL,
          "--pin", USER_PIN, "--so-pin", SO_PIN).redirectErrorStream(true).start();
      String output = new String(init.getInputStream().readAllBytes());
      if (init.waitFor() != 0)
        throw new IOException(output);
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private SoftHsm() {
  }

  /** The token's slot, through the wrapper itself. */
  public static PKCS11Slot slot() {
    return new CryptokiWrapper(MODULE).getFirstTokenSlot();
  }

  /** Empties the token: initialised again, with the same PINs. No session may be open. */
  public static void reset() {
    PKCS11Slot slot = slot();
    slot.closeAllSessions();
    slot.initToken(SO_PIN, LABEL);
    PKCS11Session session = slot.openSession(6, null, null);
    session.login(false, SO_PIN);
    session.initPIN(USER_PIN);
    session.logout();
    session.close();
  }
}
