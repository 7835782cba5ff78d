package com.valtevik.positron.plugin.util;

import java.net.URL;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Shows two documents side by side in the host's diff tool.
 */
public class DiffPresenter {

  private DiffPresenter() {
  }

  /**
   * Show the differences between two documents.
   * 
   * @param title The title of the diff window.
   * @param leftURL The left document.
   * @param leftTitle The left title.
   * @param leftEditable <code>true</code> if the left side can be edited.
   * @param rightURL The right document.
   * @param rightTitle The right title.
   * @param rightEditable <code>true</code> if the right side can be edited.
   */
  public static void doShowDiff(String title, URL leftURL, String leftTitle, boolean leftEditable,
      URL rightURL, String rightTitle, boolean rightEditable) {
    StandalonePluginWorkspace pluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
    pluginWorkspace.openDiffFilesApplication(leftTitle, leftURL, rightTitle, rightURL, null, false);
  }
}
