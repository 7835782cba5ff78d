package com.valtevik.positron.core.actions;

/**
 * Action configuration result.
 */
public enum PositronActionConfigurationResult {
  
  /**
   * Done.
   */
  DONE,
  
  /**
   * Cancelled.
   */
  CANCELLED;
}
