/* Stand-in for the host's Eclipse API type EclipseWorkspaceAccessPluginExtension: the workspace-access extension
   that the Eclipse host starts when the plugin is loaded. Members called by the plugin only. */
package com.valtevik.workspace.api.eclipse;

public interface EclipseWorkspaceAccessPluginExtension {
  /**
   * The plugin is started.
   *
   * @param pluginWorkspace The Eclipse plugin workspace.
   */
  void pluginStarted(EclipsePluginWorkspace pluginWorkspace);

  /**
   * The plugin is being stopped.
   */
  void pluginStopping();
}
