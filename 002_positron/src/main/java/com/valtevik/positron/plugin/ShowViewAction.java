package com.valtevik.positron.plugin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.ui.Icons;

/**
 * Expand to a view.
 */
public class ShowViewAction extends AbstractAction {
  
  /**
   * Plugin workspace access.
   */
  private StandalonePluginWorkspace pluginWorkspaceAccess;
  /**
   * View id.
   */
  private String viewId;
  
  /**
   * Constructor.
   * 
   * @param pluginWorkspaceAccess Plugin workspace access.
   * @param viewId View id to show.
   * @param name Action name.
   * @param iconKeys Icon keys.
   */
  public ShowViewAction(StandalonePluginWorkspace pluginWorkspaceAccess, String viewId, String name, String iconKeys) {
    // The icon comes from the host's ro.sync.ui.Icons lookup by key, not from the plugin's own
    // Icons class.
    super(name, Icons.getIcon(iconKeys));
    this.pluginWorkspaceAccess = pluginWorkspaceAccess;
    this.viewId = viewId;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    pluginWorkspaceAccess.showView(viewId, true);
  }
}
