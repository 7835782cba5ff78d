package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.positron.actions.ActionInteractor;
import com.valtevik.positron.core.positron.actions.DefaultActionInteractor;

/** 
 * Responsible for sending messages in the chat conversation panel.
 */
public interface ChatMessageSender {

  /**
   * 
   * @return the ActionInteractor for DefaultAction
   */
  ActionInteractor getActionInteractor();
  
  /**
   * 
   * @return the DefaultActionInteractor
   */
  DefaultActionInteractor getDefaultActionInteractor();

  /**
   * Trigger submitting chat messages.
   */
  void submitChatMessages();

  /**
   * @return the chat model. 
   */
  ChatModel getChatModel();

}
