package com.valtevik.positron.plugin;

import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Action to show a view.
 * 
 */
public class ShowViewAction extends AbstractAction {
  
  /**
   * The plugin workspace access.
   */
  private StandalonePluginWorkspace pluginWorkspaceAccess;
  
  /**
   * View ID.
   */
  private String viewId;

  /**
   * Constructor.
   * 
   * @param pluginWorkspaceAccess Plugin workspace access.
   * @param viewId View id.
   * @param name Action name.
   * @param iconKeys Action icon.
   */
  public ShowViewAction(StandalonePluginWorkspace pluginWorkspaceAccess, String viewId, String name, String iconKeys) {
    // AbstractAction stores these as the action's name and small icon; the icon is loaded once,
    // here.
    super(name, IconsLoader.loadIcon(iconKeys));

    this.pluginWorkspaceAccess = pluginWorkspaceAccess;
    this.viewId = viewId;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Opens the view registered under viewId each time the action fires.
    pluginWorkspaceAccess.showView(viewId, true);
  }
}
