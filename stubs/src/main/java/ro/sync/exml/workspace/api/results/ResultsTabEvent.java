/* Stand-in for the host editor's API type ResultsTabEvent, members called by the plugin only. */
package ro.sync.exml.workspace.api.results;

public class ResultsTabEvent {
  private final ro.sync.document.DocumentPositionedInfo result;

  public ResultsTabEvent(ro.sync.document.DocumentPositionedInfo result) {
    this.result = result;
  }

  public ro.sync.document.DocumentPositionedInfo getResult() {
    return result;
  }
}
