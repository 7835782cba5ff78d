package com.valtevik.positron.core.tools.internal;

/**
 * Used by clients to listen to events from editors. 
 * 
 */
public interface ToolsPreviewChangesListener {
  /**
   * Called when the user clicked the save button and he finished
   * to preview the edits 
   */
  void saveFinished();
  
  /**
   * Called before the manager is cleared.
   */
  void beforeClear();
}
