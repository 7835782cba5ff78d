package com.valtevik.positron.plugin.ui;

import java.awt.Color;
import java.util.Optional;

import ro.sync.basic.util.OSXAppearanceUtil;
import ro.sync.basic.util.PlatformDetector;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.util.ColorTheme;
import ro.sync.exml.workspace.api.util.ColorThemeUtilities;

/**
 * Picks UI colours for the current theme. Without a colour theme, the light colours are used.
 */
public class ThemeColorProvider {

  /**
   * Helper for singleton initialization.
   */
  private static class Helper {
    /**
     * The holder class delays building the instance until the first getInstance call. JVM class
     * initialisation makes this thread-safe.
     */
    static final ThemeColorProvider INSTANCE = new ThemeColorProvider();
  }
  
  /**
   * @return The singleton instance.
   */
  public static ThemeColorProvider getInstance() {
    return Helper.INSTANCE;
  }
  
  /**
   * Default <code>a</code> element foreground color, with the <em>Light</em> theme enabled.
   */
  private static final int[] LINK_COLOR = { 0, 0, 178 };
  /**
   * Default hovered <code>a</code> element foreground color, with the <em>Light</em> theme enabled.
   */
  private static final int[] HOVERED_LINK_COLOR = { 0, 0, 255 };
  
  /**
   * Default <code>a</code> element foreground color, with the <em>Dark</em> theme enabled.
   */
  private static final int[] LINK_COLOR_DARK_THEME = { 157, 206, 254 };
  /**
   * Default hovered <code>a</code> element foreground color, with the <em>Dark</em> theme enabled.
   */
  private static final int[] HOVERED_LINK_COLOR_DARK_THEME = { 229, 229, 229, };
  
  
  /**
   * Background color. Signals an error to the user, with the <em>Light</em> theme enabled.
   */
  private static final int[] ERROR_BACKGROUND_COLOR = { 255, 235, 238 };
  
  /**
   * Background color. Signals an error to the user, with the <em>Dark</em> theme enabled.
   */
  private static final int[] ERROR_BACKGROUND_COLOR_DARK_THEME = { 142, 65, 65 };
  
  /**
   * Default view border color.
   */
  private static final int[] DEFAULT_VIEW_BORDER_COLOR = { 171, 173, 179 };
  
  /**
   * Default view tabs border color, with the <em>Light</em> theme enabled.
   */
  private static final int[] DEFAULT_VIEW_TABS_BORDER_COLOR_LIGHT_THEME = { 194, 217, 239 };
  
  /**
   * Default view tabs border color on <em>macOS</em>, with the <em>Blue</em> theme enabled.
   */
  private static final int[] DEFAULT_VIEW_TABS_BORDER_COLOR_MAC_BLUE = { 194, 217, 239 };
  
  /**
   * Default view tabs border color on <em>macOS</em>, with the <em>Graphite</em> theme enabled.
   */
  private static final int[] DEFAULT_VIEW_TABS_BORDER_COLOR_MAC_GRAPHITE = { 217, 217, 217 };
  
  
  /**
   * Default disclaimer text color. Applies for the <em>Light</em> theme.
   */
  private static final int[] DISCLAIMER_COLOR_LIGHT_THEME = { 102, 102, 102 };
  
  /**
   * Default disclaimer text color. Applies for the <em>Dark</em> theme.
   */
  private static final int[] DISCLAIMER_COLOR_DARK_THEME = { 128, 128, 128 };
  
  
  /**
   * Provides color theme information.
   */
  private ColorTheme colorTheme = 
      Optional
      .ofNullable(
          PluginWorkspaceProvider.getPluginWorkspace())
      .map(ColorThemeUtilities::getColorTheme)
      .orElse(null);
  
  /**
   * Constructor.
   */
  private ThemeColorProvider() {
    super();
  }
  
  /**
   * @return The foreground color for <code>a</code> HTML elements.
   */
  public Color getLinkColor() {
    // Dark colours apply only when a theme exists and reports dark. A null theme falls back to the
    // light colours.
    final int[] linkColor = 
        Optional
          .ofNullable(colorTheme)
          .filter(ColorTheme::isDarkTheme)
          .map(t -> LINK_COLOR_DARK_THEME)
          .orElse(LINK_COLOR);
    
    return new Color(linkColor[0], linkColor[1], linkColor[2]);
  }
  
  /**
   * @return The color used to signal the user an error. 
   */
  public Color getErrorBackgroundColor() {
    final int[] linkColor = 
        Optional
          .ofNullable(colorTheme)
          .filter(ColorTheme::isDarkTheme)
          .map(t -> ERROR_BACKGROUND_COLOR_DARK_THEME)
          .orElse(ERROR_BACKGROUND_COLOR);
    
    return new Color(linkColor[0], linkColor[1], linkColor[2]);
  }
  
  /**
   * @return The background color of the "me" card. 
   */
  public Color getMeCardBackgroundColor() {
    // These values are written inline rather than held in constants. Dark uses grey 100 and light
    // uses grey 245.
    final int[] meColor = 
        Optional
          .ofNullable(colorTheme)
          .filter(ColorTheme::isDarkTheme)
          .map(t -> new int[] { 100, 100, 100 })
          .orElse(new int[] { 245, 245, 245 });
    
    return new Color(meColor[0], meColor[1], meColor[2]);
  }
  
  /**
   * @return The foreground color for <code>a</code> HTML elements, when they are hovered by the pointer.
   */
  public Color getLinkHoverColor() {
    final int[] linkColor = 
        Optional
          .ofNullable(colorTheme)
          .filter(ColorTheme::isDarkTheme)
          .map(t -> HOVERED_LINK_COLOR_DARK_THEME)
          .orElse(HOVERED_LINK_COLOR);
    
    return new Color(linkColor[0], linkColor[1], linkColor[2]);
  }
  
  /**
   * @return The border color for the tabs of the Positron views.
   */
  public Color getViewTabsBorderColor() {
    // This default applies to the dark theme and when no theme is known.
    int[] viewTabBorderColor = DEFAULT_VIEW_BORDER_COLOR;
    // The macOS check comes before the generic light branch. Otherwise macOS would take the
    // Windows and Linux colour.
    if (colorTheme != null && !colorTheme.isDarkTheme() && PlatformDetector.isMacOS()) {
      // Mac OS app styles. 
      if(OSXAppearanceUtil.isBlueAppearance()) {
        viewTabBorderColor = DEFAULT_VIEW_TABS_BORDER_COLOR_MAC_BLUE;
      } else {
        viewTabBorderColor = DEFAULT_VIEW_TABS_BORDER_COLOR_MAC_GRAPHITE;
      }
    } else if (colorTheme != null && !colorTheme.isDarkTheme()) {
      // Windows and Linux colors.
      viewTabBorderColor = DEFAULT_VIEW_TABS_BORDER_COLOR_LIGHT_THEME;
    }
    
    return new Color(viewTabBorderColor[0], viewTabBorderColor[1], viewTabBorderColor[2]);
  }
  
  /**
   * @return The color of the disclaimer text.
   */
  public Color getDisclaimerColor() {
    final int[] disclaimerColor = 
         Optional
           .ofNullable(colorTheme)
           .filter(ColorTheme::isDarkTheme)
           .map(t -> DISCLAIMER_COLOR_DARK_THEME)
           .orElse(DISCLAIMER_COLOR_LIGHT_THEME);
     
     return new Color(disclaimerColor[0], disclaimerColor[1], disclaimerColor[2]);
  }

}
