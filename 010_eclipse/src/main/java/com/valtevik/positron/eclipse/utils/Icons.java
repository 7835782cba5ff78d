/*
 * Holds classpath resource paths of the plugin's images as string constants. IconsLoader.loadIcon
 * turns a path into an ImageDescriptor, or returns null if the resource is not found.
 * IconsLoader.loadAnimatedIcon reads every frame of a gif. Lombok's @UtilityClass makes the class
 * final and gives it a private constructor, so it is never instantiated.
 */
package com.valtevik.positron.eclipse.utils;

import lombok.experimental.UtilityClass;

/**
 * Contains constants for all the icons used in the plugin
 */
@UtilityClass
public class Icons {
  
  public static final String ATTACH = "/images/Attachment16.png";
  public static final String SEND = "/images/Send16.png";
  public static final String MENU_CHECK = "/images/menu_checkbox_vsnet.png";
  /**
   * HistoryComponent uses this as the icon of its history popup menu.
   */
  public static final String CHAT_HISTORY = "/images/ChatHistory16.png";
  public static final String SMALL_INFORMATION = "/images/Info12.png";
  public static final String INFORMATION = "/images/Information16.gif";
  public static final String HELP_SMALL = "/images/Help12.png";
  public static final String FILE_CHOOSER_ICON = "/images/Open16.png";
  public static final String DOCKABLE_IMAGE_ASSISTANT_VIEW = "/images/DockableFramePositron16.png";
  public static final String EDITOR_VARIABLES_DROP_DOWN = "/images/InsertEditorVariables16.png";
  public static final String FAVORITES_DROP_DOWN = "/images/XPathAdd2Favorites16.png";
  public static final String REMOVE_FAVORITES = "/images/RemoveSelected16.png";
  /**
   * HistoryComponent writes this same path out literally for its clear-history action, so changing
   * this constant does not change that action's icon.
   */
  public static final String REMOVE_ALL = "/images/RemoveAll16.png";
  /**
   * A gif, meant for loadAnimatedIcon; AnimatedGifLabel animates only when the file has more than
   * one frame.
   */
  public static final String LOADING_SPINNER = "/images/loading48.gif";
  /**
   * Paired with USER_CONNECTED to show the two connection states.
   */
  public static final String USER_DISCONNECTED = "/images/UserPositronOff16.png";
  public static final String USER_CONNECTED = "/images/UserPositronOn16.png";
  /**
   * Like LOADING_SPINNER, a gif whose frames can be passed to AnimatedGifLabel.
   */
  public static final String SPINNER = "/images/Spinner.gif";
  public static final String QUICK_FIX_WAND = "/images/GenerateAttributeValue16.png";
  /**
   * A gif of dots whose frames are cycled by AnimatedGifLabel, each frame shown for its own gif
   * delay.
   */
  public static final String ANIMATED_DOTS = "/images/AnimatedDots1-2-3.gif";
  public static final String RESPONSE_AUTHOR_VISUAL_TOGGLE = "/images/AuthorVisualToggle16.png";
  public static final String CONNECT = "/images/Connect24.png";
  public static final String LICENSE_KEY = "/images/Key24.png";
  public static final String NEW_CHAT = "/images/NewChat16.png";
  public static final String SETTINGS = "/images/Settings16.png";
  public static final String TOOLBAR_SETTINGS = "/images/SettingsToolbar16.png";
  /**
   * Paired with SHOW_SECRET_CONTENT as the two states of a visibility toggle.
   */
  public static final String HIDE_SECRET_CONTENT = "/images/HideSecretContent16.png";
  public static final String SHOW_SECRET_CONTENT = "/images/ShowSecretContent16.png";
  public static final String EXTRA_INFO_ICON = "/images/InlineHelp16.png";
  public static final String EDIT_CHAT = "/images/EditChat16.png";
  public static final String SHOW_MENU = "/images/More16.png";
  /**
   * Paired with RIGHT_ARROW.
   */
  public static final String LEFT_ARROW = "/images/LeftArrow16.png";
  public static final String RIGHT_ARROW = "/images/RightArrow16.png";
  public static final String COPY = "/images/Copy16.png";
  public static final String REGENERATE = "/images/RegenerateResponse16.png";
  /**
   * RETRY_ICON points to this same file, so both show the same image.
   */
  public static final String REFRESH = "/images/Refresh16.png";
  /**
   * Paired with STOP_RECORDING_CHANGES for the two recording states.
   */
  public static final String RECORD_CHANGES = "/images/StartRecording16.png";
  public static final String STOP_RECORDING_CHANGES = "/images/StopRecording16.png";
  /**
   * The information, question, warning and error icons below form a set of larger message icons;
   * SMALL_WARNING_ICON is the small warning variant.
   */
  public static final String INFO_ICON = "/images/Info32.png";
  public static final String QUESTION_ICON = "/images/Help32.png";
  public static final String SMALL_WARNING_ICON = "/images/Warning16.png";
  public static final String WARNING_ICON = "/images/Warning32.png";
  public static final String ERROR_ICON = "/images/Error32.png";
  public static final String PREVIEW_ICON = "/images/OnlinePreview16.png";
  public static final String REPLACE_ICON = "/images/ReplaceQuickFix16.png";
  public static final String INSERT_ICON = "/images/InsertAIResponse16.png";
  public static final String CREATE_DOCUMENT_ICON = "/images/CreateDocument16.png";
  /**
   * Same path as REFRESH; giving retry its own image means changing this value only.
   */
  public static final String RETRY_ICON = "/images/Refresh16.png";
  /**
   * A different file from CHAT_HISTORY, so the two constants are not interchangeable.
   */
  public static final String HISTORY = "/images/History16.png";
}
