/*
 * Swing action that opens the workspace preferences dialog on the addon's page; the workspace is
 * cast and cached once, at class load.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.core.plugin.Translator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Open the preference page for the addon.
 */
public class OpenPreferencesPageAction extends AbstractAction {

  /**
   * Represents the plugin workspace.
   */
  private static StandalonePluginWorkspace pluginWorkspace = 
      (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();

  /**
   * Constructor, sets the action's name.
   */
  public OpenPreferencesPageAction() {
    // The label is translated once, at construction.
    super(Translator.getInstance().getTranslation("Preferences"));
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    // The same key both limits the dialog to this page and selects it as the one shown.
    pluginWorkspace.showPreferencesPages(new String[] {
        "Positron_addon_preferences_page"}, "Positron_addon_preferences_page", true);
  }
}
