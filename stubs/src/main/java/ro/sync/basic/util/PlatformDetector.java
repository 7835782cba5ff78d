/* Stand-in for the host editor's API type PlatformDetector, members called by the plugin only. */
package ro.sync.basic.util;

public class PlatformDetector {
  public static boolean isMacOS() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
  }
}
