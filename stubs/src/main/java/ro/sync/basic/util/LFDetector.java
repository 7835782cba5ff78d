/* Stand-in for the host editor's API type LFDetector, members called by the plugin only. */
package ro.sync.basic.util;

public class LFDetector {
  public static boolean isMacLF() {
    return javax.swing.UIManager.getLookAndFeel().getID().equals("Aqua");
  }
}
