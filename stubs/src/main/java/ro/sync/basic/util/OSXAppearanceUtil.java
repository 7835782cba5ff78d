/* Stand-in for the host editor's API type OSXAppearanceUtil, members called by the plugin only. */
package ro.sync.basic.util;

public class OSXAppearanceUtil {
  public static boolean isBlueAppearance() {
    return false;
  }
}
