package com.valtevik.positron.core.actions;

/**
 * Specifies the result of a customization of an AI action, by an user interface prompt.
 *
 */
public enum PositronActionConfigurationResult {

  /**
   * The configuration of the action has been finished and it stays in a consistent state.
   */
  DONE,
  
  /**
   * The configuration of the action was cancelled and it may remain in an unexpected state.
   */
  CANCELLED
}
