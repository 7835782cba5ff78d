/* Stand-in for the host editor's API type BasicTextUtil, members called by the plugin only. */
package ro.sync.basic.util;

public class BasicTextUtil {
  /** Shortens a name to the given length, with an ellipsis in the middle. */
  public static String truncateName(String name, int maxLength) {
    if (name == null || name.length() <= maxLength || maxLength < 5) {
      return name;
    }
    int half = (maxLength - 3) / 2;
    return name.substring(0, half) + "..." + name.substring(name.length() - (maxLength - 3 - half));
  }
}
