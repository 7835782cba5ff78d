package com.valtevik.positron.core.actions;

/**
 * An interface that can be implemented by any class 
 * that is listening for the actions reload event.
 *
 */
public interface ReloadActionsListener {

  /**
   * Called after the actions are reloaded.
   */
  public void actionsReloaded();
}
