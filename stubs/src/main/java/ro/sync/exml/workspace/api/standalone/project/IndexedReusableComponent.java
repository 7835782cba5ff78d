/* Stand-in for the host editor's API type IndexedReusableComponent: a reusable component found by the project
   indexer. Members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone.project;

public interface IndexedReusableComponent {
}
