package alvitor.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * This class provides debugging facilities for use during development.
 * This class cannot be instanciated.
 * <p>
 * Note: All methods of this class are static and may be invoked using
 * the class name as receiver, i.e., <code>Debug.error("my message")</code>.
 */
public final class Debug {

  private Debug() { }

  // Set to false to remove all debugging code from your application.
  private final static boolean enabled = true;

  // Debug levels
  public final static int INFO = 100;
  /**
   * Lower numbers are more severe. log prints a level at or below DEFAULT_LEVEL, so with INFO as
   * the default, every level prints.
   */
  public final static int WARN = 75;
  public final static int SEVERE = 50;
  public final static int ERROR = 0;

  // The minimum level - do not modify!
  private final static int MIN_LEVEL = -1;

  // The default level
  private final static int DEFAULT_LEVEL = INFO;

  private static void print(String s) {
    System.err.println(s);
  }

  // Log a message if the level is not greater than the default level
  private final static void log(int level, String s) {
    if (enabled && (level <= DEFAULT_LEVEL)) {
      // Only INFO, which equals DEFAULT_LEVEL, prints the bare message. WARN and ERROR get a level
      // name and the caller's stack line.
      if (level < DEFAULT_LEVEL)
        print(levelName(level) + " " + callerName() + " : " + s);
      else
        print(s);
    }
  }

  // Return string representation of the debug level
  private final static String levelName(int level) {
    // Thresholds are tested from highest to lowest. For example, WARN (75) fails >= 100 and
    // matches >= 75. Negative levels get an empty name.
    if (level >= INFO)           return "";
    if (level >= WARN)           return "WARNING";
    if (level >= SEVERE)         return "SEVERE WARNING";
    if (level >= ERROR )         return "ERROR";
    return "";
  }

  /**
   * Log an informational debug message.
   *
   * @param s the String to output
   */
  public final static void info(String s) {
    log(INFO, s);
  }

  /**
   * Log a warning debug message.
   *
   * @param s the String to output
   */
  public final static void warn(String s) {
    log(WARN, s);
  }

  /**
   * Log an error message.
   *
   * @param s the String to output
   */
  public final static void error(String s) {
    log(ERROR, s);
  }

  /**
   * A runtime assert and print.
   *
   * @param condition, if false an assertion is thrown.
   * @param message, to be printed prior to assertion.
   */
  public final static void assert_(boolean condition, String message) {
    // DEFAULT_LEVEL is always above MIN_LEVEL, so assertions run whenever enabled is true.
    if (enabled && (DEFAULT_LEVEL > MIN_LEVEL)) {
      if (!condition) {
        print("Assertion failed in '"+callerName()+"' :"+message);
        // The message is printed before the throw, so it reaches stderr even if the exception is
        // caught.
        throw new RuntimeException(message);
      }
    }
  }

  /**
   * A runtime assert and print.
   *
   * @param condition, if false an assertion is thrown.
   * @param message, to be printed prior to assertion.
   */
  public final static void require(boolean condition, String message) {
    assert_(condition, message);
  }

  /**
   * A require method to ensure the passed Object o is not-null.
   * @param obj, if null an exception is thrown.
   * @param message, to be printed prior to throwing.
   */
  public final static void requireNotNull(Object obj, String message) {
    require(obj != null, message);
  }

  /**
   * A require method to ensure the passed Object[] array is non-empty.
   * @param array, if empty an exception is thrown.
   * @param message, to be printed prior to throwing.
   */
  public final static void requireNotEmpty(Object[] array, String message) {
    // A null array throws NullPointerException here instead of failing with the given message; the
    // same holds for the String and byte[] variants.
    require(array.length != 0, message);
  }

  /**
   * A require method to ensure the passed String s is non-empty.
   * @param s, if empty an exception is thrown.
   * @param message, to be printed prior to throwing.
   */
  public final static void requireNotEmpty(String s, String message) {
    require(s.length() != 0, message);
  }

  /**
   * A require method to ensure the passed byte[] array is non-empty.
   * @param array, if empty an exception is thrown.
   * @param message, to be printed prior to throwing.
   */
  public final static void requireNotEmpty(byte[] array, String message) {
    require(array.length != 0, message);
  }

  /**
   * A require method to ensure the passed Object is non-null.
   * @param o, the object to check
   */
  public final static void requireNotNull(Object o) {
    requireNotNull(o, "Null value");
  }

  /**
   * A require method to ensure the passed Object[] array is non-empty.
   * @param array, the array to check
   */
  public final static void requireNotEmpty(Object[] array) {
    requireNotEmpty(array, "Empty array");
  }

  /**
   * A require method to ensure the passed String is non-empty.
   * @param s, the string to check
   */
  public final static void requireNotEmpty(String s) {
    requireNotEmpty(s, "Empty string");
  }
  /**
   * A require method to ensure the passed byte[] array is non-empty.
   * @param array, the array to check
   */
  public final static void requireNotEmpty(byte[] array) {
    requireNotEmpty(array, "Empty string");
  }

  // Throw a runtime exception describing the error and its source.
  public static void error(Exception e, String source) {
    // Always throws. Only the message of e is kept, not its type or stack trace.
    throw new RuntimeException("Error " + source + ": " + e.getMessage());
  }

  // Return the stack trace line of the method calling into Debug
  private static String callerName() {
    // Parses this method's own stack trace. The last line that mentions Debug is the outermost
    // Debug frame, and the line after it is the first caller outside Debug. A caller whose class
    // or file name contains Debug is skipped as well.
    String caller = "";

    Throwable t = new Throwable();
    // Records the current stack: callerName, log, the public Debug method, then the caller.
    t.fillInStackTrace();

    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    try {
      PrintStream s = new PrintStream(stream);
      t.printStackTrace(s);
      stream.flush();
      stream.close();
    } catch (Exception ignored) { }

    caller = stream.toString();
    int start = caller.lastIndexOf("Debug");
    caller = caller.substring(start);

    start = caller.indexOf("\n") + 1;
    caller = caller.substring(start);
    int end = caller.indexOf("\n");
    caller = caller.substring(0, end);
    return caller.trim();
  }
}
