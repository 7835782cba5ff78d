/* Stand-in for the host editor's API type ProjectIndexerException, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone.project;

public class ProjectIndexerException extends Exception {
  public ProjectIndexerException(String message) {
    super(message);
  }
}
