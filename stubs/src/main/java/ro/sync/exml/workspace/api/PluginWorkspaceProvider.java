/* Stand-in for the host editor's class PluginWorkspaceProvider: holds the workspace that the host hands in. */
package ro.sync.exml.workspace.api;

public class PluginWorkspaceProvider {
  private static PluginWorkspace pluginWorkspace;

  public static PluginWorkspace getPluginWorkspace() {
    return pluginWorkspace;
  }

  public static void setPluginWorkspace(PluginWorkspace workspace) {
    pluginWorkspace = workspace;
  }
}
