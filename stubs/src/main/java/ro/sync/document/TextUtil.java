/* Stand-in for the host's internal utility class TextUtil, members called by the plugin only. */
package ro.sync.document;

public class TextUtil {

  private TextUtil() {
  }

  /**
   * @return At most about the given number of characters from the start of the text, cut at a
   *         word boundary and followed by "..." when the text was cut.
   */
  public static String getSomeTextConsideringWordBounds(String text, int maxChars) {
    if (text == null || text.length() <= maxChars) {
      return text;
    }
    int cut = maxChars;
    while (cut > 0 && !Character.isWhitespace(text.charAt(cut))) {
      cut--;
    }
    if (cut == 0) {
      cut = maxChars;
    }
    return text.substring(0, cut).trim() + "...";
  }

  /**
   * @return The text trimmed, with each run of whitespace replaced by one space.
   */
  public static String normalizeAndCollapseWhitespace(String text) {
    return text == null ? null : text.trim().replaceAll("\\s+", " ");
  }
}
