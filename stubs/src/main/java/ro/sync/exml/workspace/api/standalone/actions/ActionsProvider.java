/* Stand-in for the host editor's API type ActionsProvider, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone.actions;

public interface ActionsProvider {
  void registerAction(String actionID, javax.swing.Action action, String defaultShortcut);

  void unregisterAction(String actionID);

  String getActionID(java.awt.Component component);
}
