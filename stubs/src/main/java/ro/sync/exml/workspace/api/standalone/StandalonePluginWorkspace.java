/* Stand-in for the host editor's API type StandalonePluginWorkspace, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone;

import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspace;

public interface StandalonePluginWorkspace extends PluginWorkspace {
  PluginResourceBundle getResourceBundle();

  ProxyDetailsProvider getProxyDetailsProvider();

  ro.sync.exml.workspace.api.standalone.project.ProjectController getProjectManager();

  void showView(String viewID, boolean requestFocus);

  ro.sync.exml.workspace.api.standalone.actions.ActionsProvider getActionsProvider();

  Object openDiffFilesApplication(String leftTitle, java.net.URL leftURL, String rightTitle, java.net.URL rightURL, java.net.URL ancestorURL, boolean autoSave);

  ro.sync.ecss.extensions.api.component.EditorComponentProvider createEditorComponentProvider(String[] allowedPages, String initialPage) throws ro.sync.ecss.extensions.api.component.AuthorComponentException;

  void addMenuBarCustomizer(MenuBarCustomizer customizer);

  void addViewComponentCustomizer(ViewComponentCustomizer customizer);

  void addMenusAndToolbarsContributorCustomizer(ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer customizer);

  /** Holds the AI the host's application API calls (reached by the plugin by reflection). */
  ro.sync.exml.workspace.api.ai.AIAccessProvider getAIAccessProvider();
}
