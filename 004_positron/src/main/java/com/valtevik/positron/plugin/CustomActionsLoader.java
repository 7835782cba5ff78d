package com.valtevik.positron.plugin;

/**
 * Interface that represents a loader for custom AI actions.
 *
 */
public interface CustomActionsLoader {
  
  /**
   * Load and register the Positron Custom Actions.
   */
  void loadCustomActions();
}
