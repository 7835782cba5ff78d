package com.valtevik.positron.plugin.chat.favorites;

/**
 * Interface used to start a new chat
 */
public interface NewChatStarter {
  /**
   * Start new chat.
   *
   */
  void start();
}
