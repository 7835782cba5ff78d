package com.valtevik.positron.core;

import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.Parameters;

import java.util.List;
import java.util.Map;

import ro.sync.basic.execution.StoppedByUserException;

/**
 * Interface for completion details provider.
 * 
 */
public interface CompletionDetailsProvider {
  /**
   * Request a completion for the given messages.
   * 
   * @param messages   The messages to send to the AI.
   * @param parameters The request parameters.
   * @return The completion or <code>null</code>.
   * @throws CannotComputeCompletionDetailsException 
   * @throws StoppedByUserException
   */
  Completion getCompletion(List<Message> messages, Parameters parameters) throws CannotComputeCompletionDetailsException, StoppedByUserException;

  /**
   * Request the list of available actions.
   *
   * @return Actions.
   *
   * @throws CannotComputeCompletionDetailsException
   * @throws StoppedByUserException
   */
  List<AIActionDetails> requestActions() throws CannotComputeCompletionDetailsException, StoppedByUserException;

  /**
   * Send the request to the server to execute a custom action.
   *
   * @param actionId           Unique identifier of the action.
   * @param messages           Initial messages to send to the AI.
   * @param actionParameters   Values of the additions configuration parameters selected by the user, if any.
   *
   * @return The AI response to the action request.
   *
   * @throws CannotComputeCompletionDetailsException
   * @throws StoppedByUserException
   */
  Completion executeAction(String actionId, List<Message> messages, Map<String, String> actionParameters) throws CannotComputeCompletionDetailsException, StoppedByUserException;
}
