/*
 * Fires a translated "Preferences" action that shows only this plugin's preferences page in the
 * standalone workspace.
 */
package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.AIPositronInfoProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Action to open Preferences page
 *
 */
public class OpenPreferencesPageAction extends AbstractAction {

  /**
   * Workspace
   */
  private static StandalonePluginWorkspace pluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider
      .getPluginWorkspace();

  /**
   * Constructor
   */
  public OpenPreferencesPageAction() {
    super(Translator.getInstance().getTranslation("Preferences"));
  }

  public void actionPerformed(ActionEvent e) {
    // The page key is fetched from the info provider on every click rather than stored.
    String preferencesPageKey = AIPositronInfoProvider.getInstance().getInfo().getPreferencesPageKey();
    // The workspace is taken once, when the class loads. Passing a one-key array limits the dialog
    // to this page, and the same key is the page initially selected.
    pluginWorkspace.showPreferencesPages(new String[] { preferencesPageKey }, preferencesPageKey, true);
  }

}
