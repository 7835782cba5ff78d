/* Stand-in for the host editor's API type ProjectPopupMenuCustomizer, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone.project;

public interface ProjectPopupMenuCustomizer {
  void customizePopUpMenu(Object popUp);
}
