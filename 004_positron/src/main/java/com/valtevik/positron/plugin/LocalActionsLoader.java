package com.valtevik.positron.plugin;

/**
 * Interface implemented by classes that may load local actions.
 */
public interface LocalActionsLoader {
  /**
   * Loads local actions in a view or actions menu.
   */
  void loadLocalActions();
}
