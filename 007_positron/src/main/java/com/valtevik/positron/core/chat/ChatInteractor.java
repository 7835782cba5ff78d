package com.valtevik.positron.core.chat;

import com.valtevik.positron.api.connector.dto.CompletionToolCall;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;
import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.tools.CannotExecuteFunctionException;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.List;
import java.util.Map;

/**
 * Interactor used for handling the chat.
 */
public interface ChatInteractor {
  
  /**
   * Start a new chat.
   *
   * @param actionDetails Action details.
   * @param parameterValues AI action's parameters' values.
   * @param completionMessages The AI messages to be sent to an engine
   * @param sameChat If the new chat will use the same chat as the previous one, or not.
   *
   * @throws OperationCancelledByAiIgnoreException Exception.
   */
  void startChatForAction(
      AIActionDetails actionDetails, Map<String, String> parameterValues, List<Message> completionMessages, boolean sameChat
  ) throws OperationCancelledByAiIgnoreException;

  /**
   * <p>Set the progress interactor for current action.</p>
   * <p>Action panel contains separate widgets to show for every in execution action a progressbar and a cancel button.</p> 
   *
   * @param progressInteractor Interactor to update current action from chat.
   */
  void setCurrentActionProgressInteractor(ProgressActionInteractor progressInteractor);

  /**
   * Set the messages the user knows about when he runs an action.
   * 
   * Example - When he runs the vale action with a paragraph selected he knows we pass this content.
   * 
   * @param actionMessages The messages the user knows he send.
   */
  void setInitialActionMessages(List<Message> actionMessages);

  /**
   * Shows to user that execution of the functions has started. 
   *
   * @param calls         The calls.
   * @param actionId      The action id.
   * @param interactionId The interaction id.
   * @param actionInteractor Interactor to update current action from chat.
   */
  void showFunctionsExecutionStarted(List<CompletionToolCall> calls, final String actionId, String interactionId, ActionInteractor actionInteractor);

  /**
   * Shows to user that execution of the function has started. 
   * 
   * @param functionName
   * @param arguments
   * @param toolCallId
   * @param status
   * @param actionInteractor Interactor to update current action from chat
   */
  void showFunctionExecutionStarted(String functionName, String arguments, String toolCallId, String status, ActionInteractor actionInteractor);

  /**
   * Shows to user that function execution has failed. Might be a skoped function does not belong to the scope specified by user.
   *
   * @param e The exception.
   */
  void showFunctionExecutionFailed(CannotExecuteFunctionException e);

  /**
   * Marks a function in the response as 'executed'
   *
   * @param response The function response.
   */
  void showFunctionExecuted(ToolCallResponseMessage response);

  /**
   * Indicates that all functions were executed.
   */
  void showAllFunctionsExecuted();

  /**
   * Show user the message chunk received from the engine.
   *
   * @param messageChunk The message chunk.
   */
  void showAIAssistantChunkMessage(String messageChunk);

  /**
   * Show code in the Assistant response.
   * 
   * @param code The code to show.
   * @param language The language of the code.
   */
  void showAIAssistantCodeChunk(String code, String language);
  
  /**
   * Show normal text in the Assistant response.
   * 
   * @param text The text to show.
   * @param chunkId The chunk id.
   */
  void showAIAssistantTextChunk(String text, String chunkId);
  
  /**
   * Show the AI engine that gave the response.
   * 
   * @param model The AI engine that gave the response.
   */
  void showAIAssistantModel(String model);

  /**
   * Clear the current response.
   */
  void clearCurrentResponse();
  
  /**
   * Delete the UI of the chat response chunks.
   */
  void removeChatMessageForCurentResponseChunks();
  
  /**
   * Store the AI assistant message.
   * 
   * @param actionInteractor The chat interactor to use.
   * @param messageContentId The id of the message.
   * @param message The AI assistant message.
   * @param lastMessage <code>true</code> if the last message is received.
   */
  void storeAIAssistantMessage(ActionInteractor actionInteractor, String messageContentId, Message message, boolean lastMessage);

  /**
   * Save the message to the chat history.
   * 
   * @param userMessage The message to store.
   */
  void showAndStoreUserMessage(Message userMessage);

  /**
   * Show message for unsuccessful action request
   * @param partialResponse content for which action was called
   * @param isRetriableRequest flag for display "retry" button
   * @param isAbortable flag for whether current request can be aborted
   * @param isUserMessageInterrupt flag for which "ERROR" user message was read when streaming
   * @param parameters The parameters for the error message
   */
  void showMessageForNotSuccessfulAction(String partialResponse, boolean isRetriableRequest, boolean isAbortable, boolean isUserMessageInterrupt, Map<String, String> parameters);

  /**
   * Shows in chat that the action was interrupted by the user.
   */
  void notifyActionStopped();

  /**
   * @return <code>true</code> if a request is being processed.
   */
  boolean isRequestBeingProcessed();
  
  /**
   * Show the validation errors found in the given content.
   * 
   * @param content The content.
   * 
   * @return The result of showing the validation errors.
   */
  public String showValidationErrors(String content);
  
  /**
   * @return The id of the current message content.
   */
  public String getCurrentMessageContentId();

  /**
   * Show the corrected content on a specific range.
   * 
   * @param content The corrected content.
   * @param rangeStart The start offset of the content where the
   *        correction can be displayed in the UI.
   * @param rangeEnd The end offset of the content where the correction
   *        can be displayed in the UI.
   */
  void showCorrectedContentRange(String content, int rangeStart, int rangeEnd);

  /**
   * Show the corrected document.
   * 
   * @param messageContentId The id of the message where the corrected document is added.
   * @param content The entire document as the plugin receives it.
   */
  void showCorrectedDocument(String messageContentId, String content);

  /**
   * Notify the UI that the corrections based on AI are in progress and
   * a corresponding loading bar needs to shown in the UI.
   */
  void notifyValidationCorrectionInProgress();

  /**
   * This method should do a cleanup after the correction phase has completed. 
   * 
   * @param correctionSuccesful <code>true</code> if the corrections completed successfully and
   *        the UI content has been updated and the apply changes button was pressed.
   */
  void notifyValidationCorrectionCompleted(boolean correctionSuccesful);

  /**
   * Abort the corrections.
   * 
   * @param messageContentId The id of the message, where the error message should be added.
   */
  void notifyValidationCorrectionAborted(String messageContentId);

  /**
   * @return The number of messages after (including) the current response message that are
   *         displaying the validation messages.
   */
  int countTrailingValidationMessages();
}
