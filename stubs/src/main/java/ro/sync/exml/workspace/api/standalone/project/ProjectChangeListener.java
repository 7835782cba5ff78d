/* Stand-in for the host editor's API type ProjectChangeListener, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone.project;

public interface ProjectChangeListener {
  void projectChanged(java.net.URL oldProjectURL, java.net.URL newProjectURL);
}
