package com.valtevik.positron.plugin.chat;

/**
 * Operations to update a message.
 */
public interface MessageUpdater {

  /**
   * Submit the edited message.
   * 
   * @param chatMessageResponsePanel The message panel.
   * @param editedText the new text of the message. 
   */
  void submitEditedMessage(
      ChatMessageResponseWithActionsPanelInterface chatMessageResponsePanel, String editedText);

  /**
   * Select sibling message, if any.
   *
   * @param chatMessageResponsePanel The message panel.
   * @param previous <code>true</code> for previous siblings and <code>false</code> for next siblings.
   **/
  void selectSiblingMessage(
      ChatMessageResponseWithActionsPanelInterface chatMessageResponsePanel, boolean previous);

  /**
   *  Compute the navigation level for the specified message.
   * 
   * @param chatMessageResponsePanel The message panel.
   * 
   * @return The navigation level for the message. 
   */
  ChatMessageNavigationLevel computeNavigationLevel(
      ChatMessageResponseWithActionsPanelInterface chatMessageResponsePanel);

  /**
   * Regenerate the message.
   *
   * @param chatMessageResponsePanel The panel of the existing message to be regenerated.
   * @param modelId The model id.
   */
  void regenerateResponse(
      ChatMessageResponseWithActionsPanelInterface chatMessageResponsePanel, String modelId);
}
