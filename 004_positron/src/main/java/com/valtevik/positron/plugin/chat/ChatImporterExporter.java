package com.valtevik.positron.plugin.chat;

/**
 * Gives the chat to export and receives an imported chat.
 */
public interface ChatImporterExporter {

  /**
   * @return The current chat.
   */
  ChatModel getChatModel();

  /**
   * Show an imported chat.
   * 
   * @param model The imported chat.
   */
  void importChat(ChatModel model);

  /**
   * @param listener Notified when the chat panel starts or stops showing messages.
   */
  void setChatPanelMessagesVisibilityListener(ChatPanelMessagesVisibilityListener listener);
}
