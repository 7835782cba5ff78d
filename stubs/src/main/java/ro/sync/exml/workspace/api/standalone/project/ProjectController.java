/* Stand-in for the host editor's API type ProjectController, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone.project;

public interface ProjectController {
  java.io.File[] getSelectedFiles();

  void refreshFolders(java.io.File[] folders);

  void addProjectChangeListener(ProjectChangeListener listener);

  ProjectIndexer getProjectIndexer();

  void addPopUpMenuCustomizer(ProjectPopupMenuCustomizer customizer);
}
