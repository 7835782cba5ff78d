/* Stand-in for the host's internal utility class ContentTypeChecker, members called by the plugin only. */
package ro.sync.basic.contenttypes;

public class ContentTypeChecker {

  private ContentTypeChecker() {
  }

  /**
   * @return <code>true</code> for XML content types, e.g. "text/xml" or "application/dita+xml".
   */
  public static boolean isXMLContentType(String contentType) {
    if (contentType == null) {
      return false;
    }
    String type = contentType.toLowerCase();
    int params = type.indexOf(';');
    if (params != -1) {
      type = type.substring(0, params).trim();
    }
    return type.equals("text/xml") || type.equals("application/xml") || type.endsWith("+xml");
  }
}
