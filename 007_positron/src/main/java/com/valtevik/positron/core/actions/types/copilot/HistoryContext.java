package com.valtevik.positron.core.actions.types.copilot;

/**
 * Holds context information about a document's edit history, encapsulating both the document's
 * URL and the relevant recent changes that have been made to it.
 * <p>
 * This class is immutable and designed to pass history-related information between components
 * that need to track and display document editing context.
 */
public final class HistoryContext {
  
  /**
   * URL of the document whose history is being tracked
   */
  private final String editorURL;
  
  /**
   * Summary or description of the recent changes made to the document
   */
  private final String historyChanges;

  /**
   * Returns the URL exactly as given to the constructor. The constructor does not check it, so it
   * may be null.
   */
  public String getEditorURL() {
    return editorURL;
  }

  public String getHistoryChanges() {
    return historyChanges;
  }

  /**
   * Creates a new HistoryContext with the specified document URL and history changes.
   * 
   * @param editorURL URL of the document whose history is tracked
   * @param historyChanges String representation of recent changes made to the document
   */
  public HistoryContext(String editorURL, String historyChanges) {
    // Both values are stored as given, with no null check and no trimming.
    this.editorURL = editorURL;
    this.historyChanges = historyChanges;
  }
}
