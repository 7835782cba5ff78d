package com.valtevik.positron.core.actions.types;

import java.util.EventListener;

/**
 * Pre-Action listener
 */
public interface PreActionListener extends EventListener {

  /**
   * Callback to execute something before the action is executed
   */
  void actionAboutToBeExecuted(PositronAIActionBase action);
}
