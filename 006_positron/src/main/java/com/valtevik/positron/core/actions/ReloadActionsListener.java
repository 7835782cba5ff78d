package com.valtevik.positron.core.actions;

/**
 * Actions reload listener.
 */
public interface ReloadActionsListener {
    
  /**
   * Actions reloaded.
   */
  void actionsReloaded();
}
