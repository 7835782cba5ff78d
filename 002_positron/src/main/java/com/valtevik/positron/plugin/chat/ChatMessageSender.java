package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.actions.DefaultActionInteractor;

import java.util.List;

import com.valtevik.positron.api.connector.dto.Message;

/** 
 * Responsible for sending messages in the chat conversation panel.
 */
public interface ChatMessageSender {

  /**
   * 
   * @return the DefaultActionInteractor
   */
  DefaultActionInteractor getDefaultActionInteractor();

  /**
   * Trigger submitting chat messages.
   * 
   * @param pathToNode The path of the response to regenerate, <code>null</code> for a new response.
   * @param additionalMessage A message added to the conversation for this request, may be <code>null</code>.
   * @param regenerationModel The model that regenerates the response, may be <code>null</code>.
   */
  void sendChatMessages(List<Integer> pathToNode, Message additionalMessage, String regenerationModel);

  /**
   * @return the chat model. 
   */
  ChatModel getChatModel();

}
