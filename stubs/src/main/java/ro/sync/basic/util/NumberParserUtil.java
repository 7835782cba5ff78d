/* Stand-in for the host's internal utility class NumberParserUtil: number parsing with a checked error. */
package ro.sync.basic.util;

public class NumberParserUtil {

  private NumberParserUtil() {
  }

  public static int parseInt(String value) throws NumberFormatException {
    try {
      return Integer.parseInt(value == null ? null : value.trim());
    } catch (java.lang.NumberFormatException e) {
      throw new NumberFormatException("Not an integer: " + value);
    }
  }

  public static float parseFloat(String value) throws NumberFormatException {
    try {
      return Float.parseFloat(value == null ? null : value.trim());
    } catch (java.lang.NumberFormatException | NullPointerException e) {
      throw new NumberFormatException("Not a number: " + value);
    }
  }
}
