package com.valtevik.positron.plugin.chat.quickfind;

/**
 * Listener notified when an action is executed.
 */
interface QuickSearchActionExecutionListener {

  /**
   * Will be called whenever an action from the dialog is executed.
   */
  void actionExecuted();
}
