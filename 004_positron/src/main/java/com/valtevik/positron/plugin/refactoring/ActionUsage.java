package com.valtevik.positron.plugin.refactoring;

/**
 * What the refactoring runs: the instructions written by the user or a defined action.
 */
public enum ActionUsage {
  /**
   * Run the instructions written by the user.
   */
  USE_CUSTOM_ACTION,
  /**
   * Run a defined action.
   */
  USE_DEFINED_ACTION
}
