/* Stand-in for the host editor's API type MenuBarCustomizer, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone;

public interface MenuBarCustomizer {
  void customizeMainMenu(javax.swing.JMenuBar mainMenu);
}
