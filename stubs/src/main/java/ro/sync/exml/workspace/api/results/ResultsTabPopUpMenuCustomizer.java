/* Stand-in for the host editor's API type ResultsTabPopUpMenuCustomizer, members called by the plugin only. */
package ro.sync.exml.workspace.api.results;

public interface ResultsTabPopUpMenuCustomizer {
  void customizePopUpMenu(Object popUpMenu);
}
