/* Stand-in for the host editor's API type AuthorSelectionModel, members called by the plugin only. */
package ro.sync.ecss.extensions.api;

import java.util.List;

public interface AuthorSelectionModel {
  boolean hasSelection();

  ContentInterval getSelectionInterval();

  List<ContentInterval> getSelectionIntervals();

  void setSelection(int startOffset, int endOffset);

  /**
   * @return How the selection intervals are interpreted, as passed back to
   *         {@link AuthorDocumentController#markSelection}.
   */
  int getSelectionInterpretationMode();
}
