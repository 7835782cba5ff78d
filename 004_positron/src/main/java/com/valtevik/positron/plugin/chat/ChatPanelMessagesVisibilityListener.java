package com.valtevik.positron.plugin.chat;

/**
 * Notified when the chat panel starts or stops showing messages.
 */
@FunctionalInterface
public interface ChatPanelMessagesVisibilityListener {

  /**
   * @param areMessagesShown <code>true</code> when the conversation messages are shown.
   */
  void messagesVisibilityChanged(boolean areMessagesShown);
}
