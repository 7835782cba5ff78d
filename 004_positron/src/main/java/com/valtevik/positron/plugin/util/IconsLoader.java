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
 * Resources icons.
 */
public class IconsLoader {

  private IconsLoader() {}

  private static final Logger logger = LoggerFactory.getLogger(IconsLoader.class.getName());

  /**
   * Chat history menu.
   */
  public static final String CHAT_HISTORY = "/images/ChatHistory16.png";

  /**
   * Small information message.
   */
  public static final String SMALL_INFORMATION = "/images/Info12.png";

  /**
   * Small help message.
   */
  public static final String HELP_SMALL = "/images/Help12.png";

  /**
   * File chooser icon.
   */
  public static final String FILE_CHOOSER_ICON = "/images/Open16.png";
  
  /**
   * PositronAI assistant view.
   */
  public static final String DOCKABLE_IMAGE_ASSISTANT_VIEW = "/images/DockableFramePositron16.png";
  
  /**
   * Assistant variables drop down.
   */
  public static final String EDITOR_VARIABLES_DROP_DOWN = "/images/InsertEditorVariables16.png";
  
  /**
   * Assistant references from favorites drop down.
   */
  public static final String FAVORITES_DROP_DOWN = "/images/XPathAdd2Favorites16.png";
  
  /**
   * Favorites delete action.
   */
  public static final String REMOVE_FAVORITES = "/images/RemoveSelected16.png";
  
  /**
   * Favorites clear action.
   */
  public static final String REMOVE_ALL = "/images/RemoveAll16.png";
  
  /**
   * The Chat assistant dockable view.
   */
  public static final String DOCKABLE_IMAGE_CHAT_VIEW = "/images/DockableFrameAIChat16.png";
  
  /**
   * Generating progress icon.
   */
  public static final String LOADING_SPINNER = "/images/loading48.gif";
  
  /**
   * User icon.
   */
  public static final String USER = "/images/User.png";
    
  /**
   * Animated spinner.
   */
  public static final String SPINNER = "/images/Spinner.gif";
  
  
  /**
   * Quick Fix wand icon.
   */
  public static final String QUICK_FIX_WAND = "/images/GenerateAttributeValue16.png";

  /**
   * Animated dots icon.
   */
  public static final String ANIMATED_DOTS = "/images/AnimatedDots1-2-3.gif";

  /**
   * Connect icon.
   */
  public static final String CONNECT = "/images/Connect24.png";
  
  /**
   * The new chat icon.
   */
  public static final String NEW_CHAT = "/images/NewChat16.png";
  
  /**
   * Settings icon.
   */
  public static final String SETTINGS = "/images/Settings16.png";
  
  /**
   * Edit icon.
   */
  public static final String EDIT_CHAT = "/images/EditChat16.png";
  
  /**
   * Left arrow icon.
   */
  public static final String LEFT_ARROW = "/images/LeftArrow16.png";
  
  /**
   * Right arrow icon.
   */
  public static final String RIGHT_ARROW = "/images/RightArrow16.png";
  
  /**
   * Copy icon.
   */
  public static final String COPY = "/images/Copy16.png";

  /**
   * Refresh icon.
   */
  public static final String REFRESH = "/images/Refresh16.png";
  
  /**
   * Icon for start/resume recording changes.
   */
  public static final String RECORD_CHANGES = "/images/StartRecording16.png";
  
  /**
   * Icon for stop recording changes.
   */
  public static final String STOP_RECORDING_CHANGES = "/images/StopRecording16.png";
  
  /**
   * Load the icon from the given string path.
   * 
   * @param icon icon to load as resource path.
   * 
   * @return  The loaded image icon.
   */
  public static ImageIcon loadIcon(String icon) {
    // Paths are absolute classpath resource names. A missing resource gives null, not an
    // exception.
    URL resource = IconsLoader.class.getResource(icon);
    
    if (resource != null) {
      return loadIcon(resource);
    }
    
    return null;
  }
  
  /**
   * Load the icon from the given URI location.
   * 
   * @param iconLocation icon location.
   * 
   * @return The loaded icon.
   */
  public static ImageIcon loadIcon(URL iconLocation) {
    // Icons are loaded through the workspace image utilities. Without a workspace or image
    // utilities the result is null, so callers must accept null icons.
    PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
    if (pw != null) {
      ImageUtilities imageUtilities = pw.getImageUtilities();
      if (imageUtilities != null) {
        return (ImageIcon)imageUtilities.loadIcon(iconLocation);
      }
    }
    return null;
  }
  
  /**
   * Provides the ImageIcon for the specified animated icon path, depending on the current theme. <br/>
   * This method is suitable only for those animated icons that do not need image inversion/fallback,
   *   by using the ImageUtilities API from Oxygen.
   * 
   * @param iconPath The path of the icon.
   *
   * @return The corresponding icon.
   */
  public static ImageIcon loadAnimatedIcon(String iconPath) {
    // The result is null for a null path, or when the workspace is not a standalone one. It is
    // also null when the resource is missing or the image utilities give nothing.
    ImageIcon icon = null;
    if (iconPath != null) {
      PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
      if (pw instanceof StandalonePluginWorkspace) {
        StandalonePluginWorkspace saPluginWS = (StandalonePluginWorkspace) pw;
        ColorTheme colorTheme = saPluginWS.getColorTheme();
        // An unknown theme is treated like dark and high contrast themes, so the icon goes through
        // the image utilities and their theme handling.
        if (colorTheme == null
            || (colorTheme.isDarkTheme() || colorTheme.isHighContrastTheme()
                || colorTheme.isHighContrastWhiteTheme())) {
          // Unknown, dark or high contrast theme: load the icon through the Oxygen image utilities.
          icon = loadIcon(iconPath);
        } else {
          // Get the original icon for classic themes.
          URL iconResource = IconsLoader.class.getResource(iconPath);
          if (iconResource != null) {
            // A plain ImageIcon keeps the animated frames exactly as stored in the resource.
            icon = new ImageIcon(iconResource);
          } else {
            // Only this branch logs a bad path; the image utilities branch returns null without
            // logging.
            logger.error("Wrong path for icon: {}", iconPath);
          }
        }
      }
    }
    return icon;
  }
}
