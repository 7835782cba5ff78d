/* Stand-in for the host's internal utility class BasicXmlUtil: qualified name parts. */
package ro.sync.basic.xml;

public class BasicXmlUtil {

  private BasicXmlUtil() {
  }

  /**
   * @return The local part of a qualified name.
   */
  public static String getLocalName(String qName) {
    return qName.substring(qName.indexOf(':') + 1);
  }

  /**
   * @return The prefix of a qualified name, empty when it has none.
   */
  public static String getProxy(String qName) {
    int colon = qName.indexOf(':');
    return colon == -1 ? "" : qName.substring(0, colon);
  }

  public static String escape(String text) {
    return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
