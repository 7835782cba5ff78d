package com.valtevik.positron.plugin.chat;

/**
 * Keeps the conversation scrolled when components are added to it.
 */
public interface ChatScrollUpdater {

  /**
   * Called after a component was added to the conversation thread.
   */
  void componentAddedToConversationThread();
}
