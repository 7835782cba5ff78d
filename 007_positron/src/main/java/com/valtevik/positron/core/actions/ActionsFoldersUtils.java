package com.valtevik.positron.core.actions;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Gives the folders that hold the user's actions.
 */
public class ActionsFoldersUtils {

  private ActionsFoldersUtils() {
  }

  /**
   * @param expandVariables <code>true</code> to expand the editor variables in the configured paths.
   * 
   * @return The configured additional actions folders, empty when none is configured.
   */
  public static List<URL> getAdditionalActionsFolders(boolean expandVariables) {
    List<URL> folders = new ArrayList<>();
    PluginWorkspace pluginWS = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWS != null && pluginWS.getOptionsStorage() != null) {
      String path = pluginWS.getOptionsStorage().getOption("oxygen.positron.plugin.actions.folder", "${pd}/positron-ai-actions");
      if (path != null && !path.trim().isEmpty()) {
        if (expandVariables) {
          path = pluginWS.getUtilAccess().expandEditorVariables(path, null);
        }
        URL url = URLUtil.convertToURL(path);
        if (url != null) {
          folders.add(url);
        }
      }
    }
    return folders;
  }
}
