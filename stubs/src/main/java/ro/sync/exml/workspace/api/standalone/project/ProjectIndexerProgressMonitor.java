/* Stand-in for the host editor's API type ProjectIndexerProgressMonitor: a listener handed to a ProjectIndexer (no member is called by the plugin). */
package ro.sync.exml.workspace.api.standalone.project;

public interface ProjectIndexerProgressMonitor {
}
