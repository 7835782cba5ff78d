package com.valtevik.positron.core.actions.types;

import java.util.EventListener;

/**
 * This listener is notified just before the execution of an action.
 * Implement this interface if you want to interact with an action before it starts
 * its execution and to be able to get its customized context parameters. 
 */
public interface PreActionListener extends EventListener {

  /**
   * Notify the listener that an action is about to be executed.
   * 
   * @param actionBase The abstract action that was performed
   * and provides details about it like the details on how its context was
   * built.
   */
  public void actionAboutToBeExecuted(PositronAIActionBase actionBase);
}
