/* Stand-in for the host editor's API type ResultsManager, members called by the plugin only. */
package ro.sync.exml.workspace.api.results;

public interface ResultsManager {
  enum ResultType {
    GENERIC,
    PROBLEM
  }

  void addResult(String tabKey, ro.sync.document.DocumentPositionedInfo result, ResultType resultType,
      boolean highlightInEditor, boolean showTab);

  java.util.List<ro.sync.document.DocumentPositionedInfo> getSelectedResults(String tabKey);

  void addPopUpMenuCustomizer(String tabKey, ResultsTabPopUpMenuCustomizer customizer);

  void removePopUpMenuCustomizer(String tabKey, ResultsTabPopUpMenuCustomizer customizer);

  void addEventHandler(String tabKey, ResultsTabEventHandler handler);

  void removeEventHandler(String tabKey, ResultsTabEventHandler handler);
}
