package com.valtevik.positron.core.positron.actions;

/**
 * Listener of the event of the reload of {@link AIActionDetails}.
 */
public interface ReloadActionsListener {
  /**
   * Method called when the actions have been reloaded.
   */
  void actionsReloaded();
}
