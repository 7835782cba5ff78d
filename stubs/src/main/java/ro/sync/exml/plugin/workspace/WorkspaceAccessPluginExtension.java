/* Stand-in for the host editor's API type WorkspaceAccessPluginExtension, members called by the plugin only. */
package ro.sync.exml.plugin.workspace;

public interface WorkspaceAccessPluginExtension {
  void applicationStarted(ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace pluginWorkspaceAccess);

  boolean applicationClosing();
}
