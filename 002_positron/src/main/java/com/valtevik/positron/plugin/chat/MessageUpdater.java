package com.valtevik.positron.plugin.chat;

import javax.swing.JPanel;

/**
 * Message updater component.
 */
public interface MessageUpdater {

  /**
   * Update the message content after the edit.
   * 
   * @param messagePanel The panel of the edited message.
   * @param content The new content of the edited message.
   */
  void editMessage(JPanel messagePanel, String content);
}
