package com.valtevik.positron.plugin.actions;

import com.valtevik.positron.core.actions.loader.AdditionalActionsProvider;

import java.net.URL;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Additional actions for Web Author: those from the folder saved in the administration page
 * (the uploaded actions ZIP, unzipped in the web application's data folder).
 */
public class WebAdditionalActionsProvider extends AdditionalActionsProvider {

  /**
   * @return The folder saved in the "oxygen.positron.plugin.actions.folder" option, or null when none was saved.
   */
  @Override
  protected URL getAdditionalActionsFolder() {
    URL actionsFolder = null;
    PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWS != null && pluginWS.getOptionsStorage() != null) {
      String actionsFolderPath = pluginWS.getOptionsStorage().getOption("oxygen.positron.plugin.actions.folder", null);
      if (actionsFolderPath != null && !actionsFolderPath.trim().isEmpty()) {
        actionsFolder = URLUtil.convertToURL(actionsFolderPath);
      }
    }
    return actionsFolder;
  }
}
