package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.positron.actions.ActionInteractor;
import com.valtevik.positron.utilities.json.Message;

import java.util.List;
import java.util.Map;

/**
 * Called on the user's actions in the chat.
 */
public interface ChatInteractor {
  /**
   * Start a chat for the given action inputs.
   *  
   * @param actionID Action ID.
   * @param actionDescription Action description.
   * @param actionParams Action parameters.
   */
  void startChatForAction(String actionID, String actionDescription, Map<String, String> actionParams);
  
  /**
   * Sets the initial action messages.
   * 
   * @param initialActionMessages The initial action messages.
   */
  void setInitialActionMessages(List<Message> initialActionMessages);

  /**
   * Shows a given message in the AI Assistant.
   * 
   * @param actionsRegistry Registry of actions.
   * @param assistantMessage The assistant message.
   */
  void showAIAssistantMessage(ActionInteractor actionsRegistry, Message assistantMessage);

  /**
   * Notification that action was stopped by the user. 
   */
  void notifyActionStopped();

  /**
   * Shows information about a not-successful action. 
   * 
   * @param errorMessage The error message.
   */
  void showAIAssistantMessageForNotSuccessfulAction(String errorMessage);
}
