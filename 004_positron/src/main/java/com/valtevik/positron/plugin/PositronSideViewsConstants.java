package com.valtevik.positron.plugin;

/**
 * Side views IDs.
 * 
 */
public class PositronSideViewsConstants {
  /**
   * The 'Assistant' view ID.
   */
  public static final String ASSISTANT_PLUGIN_VIEW_ID = "PositronPluginViewID";
  
  /**
   * The 'Chat' view ID.
   */
  public static final String CHAT_PLUGIN_VIEW_ID = "PositronPluginChatViewID";
}
