/* Stand-in for the host editor's API type ResultsTabEventHandler, members called by the plugin only. */
package ro.sync.exml.workspace.api.results;

public interface ResultsTabEventHandler {
  boolean handle(ResultsTabEvent event);
}
