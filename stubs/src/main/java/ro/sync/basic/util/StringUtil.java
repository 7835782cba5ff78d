/* Stand-in for the host editor's API type StringUtil, members called by the plugin only. */
package ro.sync.basic.util;

public class StringUtil {
  public static int countMatches(String text, String sub) {
    if (text == null || sub == null || sub.isEmpty()) {
      return 0;
    }
    int count = 0;
    for (int idx = text.indexOf(sub); idx != -1; idx = text.indexOf(sub, idx + sub.length())) {
      count++;
    }
    return count;
  }
}
