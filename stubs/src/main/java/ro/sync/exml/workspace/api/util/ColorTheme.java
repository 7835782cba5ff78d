/* Stand-in for the host editor's API type ColorTheme, members called by the plugin only. */
package ro.sync.exml.workspace.api.util;

public interface ColorTheme {
  boolean isDarkTheme();

  default boolean isHighContrastTheme() {
    return false;
  }

  default boolean isHighContrastWhiteTheme() {
    return false;
  }
}
