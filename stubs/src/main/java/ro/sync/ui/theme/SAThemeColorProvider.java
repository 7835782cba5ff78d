/* Stand-in for the host editor's API type SAThemeColorProvider, members called by the plugin only. */
package ro.sync.ui.theme;

public class SAThemeColorProvider {

  public int[] getInactiveTextColor() {
    return new int[] {128, 128, 128};
  }

  public int[] getTextComponentsBackgroundColor() {
    return new int[] {255, 255, 255};
  }
}
