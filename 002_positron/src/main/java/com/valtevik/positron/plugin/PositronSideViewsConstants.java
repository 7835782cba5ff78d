package com.valtevik.positron.plugin;

/**
 * AI side views constants
 */
public class PositronSideViewsConstants {

  /**
   * The View id for the Positron view.
   */
  public static final String ASSISTANT_PLUGIN_VIEW_ID = "PositronPluginViewID";
  
  /**
   * The View id for the Positron reports view.
   */
  public static final String ACTIVITY_PLUGIN_VIEW_ID = "PositronReportsPluginViewID";

  /**
   * The View id for the Positron chat view.
   */
  public static final String CHAT_PLUGIN_VIEW_ID = "PositronPluginChatViewID";
}
