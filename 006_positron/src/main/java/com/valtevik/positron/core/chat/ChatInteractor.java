package com.valtevik.positron.core.chat;

import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.Message;

import java.util.List;
import java.util.Map;

/**
 * Interactions that can be performed with the chat.
 */
public interface ChatInteractor {
  /**
   * Start a chat request for a given action.
   * @param actionDetails Action details.
   * @param messagesMap Action messages map.
   */
  void startChatForAction(AIActionDetails actionDetails, Map<String, String> messagesMap);

  /**
   * Sets the progress interactor for the current action.
   * @param progressInteractor  Interactor to cancel the execution of the current action.
   */
  void setCurrentActionProgressInteractor(ProgressActionInteractor progressInteractor);

  /**
   * Store messages to keep in the request's body.
   * @param messages Messages to keep.
   */
  void setInitialActionMessages(List<Message> messages);

  /**
   * Show in the chat an AI assistant work message received until now.
   * 
   * @param response Response received so far from the AI assistant.
   */
  void showAIAssistantChunkMessage(String response);

  /**
   * Resets the current stored response from the AI Assistant.
   */
  void clearCurrentResponse();

  /**
   * Removes the chunks messages for the current response.
   */
  void removeChatMessageForCurentResponseChunks();
  
  /**
   * Store response from the AI assistant.
   * 
   * @param actionInteractor Interactor for the current action.
   * @param assistantMessage AI assistant message.
   * @param keepResponseInHistory <code>true</code> if the AI Assistant's response should be kept in history, <code>false</code> otherwise.
   */
  void storeAIAssistantMessage(ActionInteractor actionInteractor, Message assistantMessage, boolean keepResponseInHistory);
  
  /**
   * Show a message on the UI for the not successful action in progress.
   * @param errorMessage Message indicating that an action in progress is not successful.
   * @param showRetryAction <code>true</code> if there is an action to retry, <code>false</code> otherwise.
   * @param showStopAction <code>true</code> if there is an action to stop the execution of the current action.
   * @param showAdditionalDetailsView <code>true</code> if the view with additional details about the error should be shown.
   * @param messagesMap Messages map to be used in the view with additional details.
   */
  void showMessageForNotSuccessfulAction(String errorMessage, boolean showRetryAction, boolean showStopAction,
      boolean showAdditionalDetailsView, Map<String, String> messagesMap);

  /**
   * Notify that the current execution of the current action has been stopped.
   */
  void notifyActionStopped();

  /**
   * @return <code>true</code> if a request is being processed at this moment.
   */
  boolean isRequestBeingProcessed();
}
