/* Stand-in for the host editor's API type ColorThemeUtilities, members called by the plugin only. */
package ro.sync.exml.workspace.api.util;

public class ColorThemeUtilities {
  /** The theme of the host: the light one here. */
  public static ColorTheme getColorTheme(ro.sync.exml.workspace.api.PluginWorkspace pluginWorkspace) {
    return () -> false;
  }
}
