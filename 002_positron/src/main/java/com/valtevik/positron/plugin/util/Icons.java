package com.valtevik.positron.plugin.util;

import java.net.URL;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.images.ImageUtilities;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.util.ColorTheme;

/**
 * Utility for handling the icons.
 */
public class Icons {
  
  /**
   * Static constants and loaders only.
   */
  private Icons() {
    //NOop
  }
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(Icons.class.getName());

  /**
   * Icon for the Dockable view
   */
  public static final String DOCKABLE_IMAGE_ASSISTANT_VIEW = "/images/DockableFramePositron16.png"; //$NON-NLS-1$


  /**
   * Icon for editor variables drop down
   */
  public static final String EDITOR_VARIABLES_DROP_DOWN = "/images/InsertEditorVariables16.png"; //$NON-NLS-1$

  /**
   * Icon for favorites drop down
   */
  public static final String FAVORITES_DROP_DOWN = "/images/XPathAdd2Favorites16.png"; //$NON-NLS-1$

  /**
   * Icon for remove favorite button
   */
  public static final String REMOVE_FAVORITES = "/images/RemoveSelected16.png"; //$NON-NLS-1$

  /**
   * Icon for remove all button
   */
  public static final String REMOVE_ALL = "/images/RemoveAll16.png"; //$NON-NLS-1$
  
  /**
   * Icon for activity history
   */
  public static final String DOCKABLE_IMAGE_ACTIVITY_VIEW = "/images/DockableFrameAIActivity16.png"; //$NON-NLS-1$

  
  /**
   * Icon for the chat view
   */
  public static final String DOCKABLE_IMAGE_CHAT_VIEW = "/images/DockableFrameAIChat16.png"; //$NON-NLS-1$

  
  /**
   * Spinner for showing the loading state.
   */
  public static final String LOADING_SPINNER = "/images/loading48.gif";

  
  /**
   * Icon for the user.
   */
  public static final String USER = "/images/User.png";
  /**
   * Spinner for Chat view group loading
   */
  public static final String SPINNER = "/images/Spinner.gif";
  
  public static final String QUICK_FIX_WAND = "/images/GenerateAttributeValue16.png";
  
  public static final String ANIMATED_DOTS = "/images/AnimatedDots1-2-3.gif";
  
  public static final String CONNECT = "/images/Connect24.png";
  
  public static final String NEW_CHAT = "/images/NewChat16.png";
  /**
   * Loads an icon from a relative path.
   * 
   * @param icon The icon path. 
   * 
   * @return The icon or null.
   */
  public static ImageIcon loadIcon(String icon) {
    // Paths starting with "/" resolve from the classpath root; the constants here all do. A
    // missing resource gives null.
    URL resource = Icons.class.getResource(icon);
    if(resource != null) {
      return loadIcon(resource);
    }
    
    return null;
  }
  
  /**
   * Loads an icon from a URL location.
   * 
   * @param iconLocation The icon path. 
   * 
   * @return The icon or null.
   */
  public static ImageIcon loadIcon(URL iconLocation) {
    // Gives null when there is no plugin workspace or it offers no image utilities, so callers
    // must handle a null icon.
    PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
    if(pw != null) {
      ImageUtilities imageUtilities = pw.getImageUtilities();
      if(imageUtilities != null) {
        return (ImageIcon) imageUtilities.loadIcon(iconLocation);
      }
    }
    
    return null;
  }
  
  /**
   * Loads an animated icon from a resource path. On light themes the icon is loaded directly,
   * otherwise it is loaded through the image utilities.
   * 
   * @param iconPath The path.
   * 
   * @return the loaded image.
   */
  public static ImageIcon loadAnimatedIcon(String iconPath) {
    ImageIcon icon = null;
    if (iconPath != null) {
      PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
      // Only a standalone workspace is handled; for any other workspace, or a null path, the
      // result is null.
      if (pw instanceof StandalonePluginWorkspace) {
        StandalonePluginWorkspace saPluginWS = (StandalonePluginWorkspace) pw;
        ColorTheme colorTheme = saPluginWS.getColorTheme();

        // Only a theme that is not dark or either high-contrast kind is loaded straight from the
        // resource. A null theme and all other themes go through the image utilities.
        if (colorTheme != null && !colorTheme.isDarkTheme() && !colorTheme.isHighContrastTheme()
            && !colorTheme.isHighContrastWhiteTheme()) {
          URL iconResource = Icons.class.getResource(iconPath);
          if (iconResource != null) {
            icon = new ImageIcon(iconResource);
          } else {
            // A bad path on a light theme is logged and null is returned.
            logger.error("Wrong path for icon: {}", iconPath);
          }
        } else {
          icon = loadIcon(iconPath);
        }
      }
    }
    
    return icon;
  }
  
}
