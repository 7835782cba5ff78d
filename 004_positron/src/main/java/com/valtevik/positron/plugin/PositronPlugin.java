package com.valtevik.positron.plugin;

import ro.sync.exml.plugin.Plugin;
import ro.sync.exml.plugin.PluginDescriptor;

/**
 * The plugin class that the host creates from the plugin descriptor. It keeps the single
 * instance, which gives access to the descriptor, and sets the side view ID and the preferences
 * page key that {@link AIPositronInfoProvider} reads, when the host did not set them.
 */
public class PositronPlugin extends Plugin {

  /**
   * The preferences page key of the plugin.
   */
  private static final String PREFERENCES_PAGE_KEY = "Positron_addon_preferences_page";

  /**
   * The plugin instance, <code>null</code> before the host creates the plugin.
   */
  private static PositronPlugin instance;

  /**
   * Constructor, called by the host.
   * 
   * @param descriptor The plugin descriptor.
   */
  public PositronPlugin(PluginDescriptor descriptor) {
    super(descriptor);
    if (System.getProperty("oxygen.ai.positron.view.id") == null) {
      System.setProperty("oxygen.ai.positron.view.id", PositronSideViewsConstants.ASSISTANT_PLUGIN_VIEW_ID);
    }
    if (System.getProperty("oxygen.ai.positron.preferences.page.key") == null) {
      System.setProperty("oxygen.ai.positron.preferences.page.key", PREFERENCES_PAGE_KEY);
    }
    instance = this;
  }

  /**
   * @return The plugin instance, or <code>null</code> when the host has not created it.
   */
  public static PositronPlugin getInstance() {
    return instance;
  }
}
