/* Stand-in for the host editor's API type ProjectIndexer, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone.project;

public interface ProjectIndexer {
}
