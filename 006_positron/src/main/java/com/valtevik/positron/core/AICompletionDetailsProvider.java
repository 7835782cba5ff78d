package com.valtevik.positron.core;

import com.valtevik.positron.core.api.CompletionChunk;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.Message;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Map;

import ro.sync.basic.execution.StoppedByUserException;

/**
 * Provides details about an AI completion, like default actions.
 */
public interface AICompletionDetailsProvider extends AiCompletionErrorInfoProvider {

  /**
   * Request AI actions details from the AI provider.
   * @return The AI actions.
   * @throws StoppedByUserException 
   */
  List<AIActionDetails> requestActions() throws CannotComputeCompletionDetailsException, StoppedByUserException;
  
  
 /**
 * Execute an AI action and get the completion.
 * 
 * @param actionId The ID of the action to execute.
 * @param prompt The user messages.
 * @param actionParams The parameters used in the action definition.
 * @return The AI response.
 * 
 * @throws StoppedByUserException 
 */
  String executeAction(String actionId, List<Message> prompt, Map<String, String> actionParams) throws CannotComputeCompletionDetailsException, StoppedByUserException;
  
  
  /**
   * Allows the execution of actions given an {@link AIActionComplexDetails}.
   * @param actionDetails action details, with ID
   * @param prompt user messages
   * @param actionParams associated parameters
   * @return the AI response
   * @throws CannotComputeCompletionDetailsException issues on completion
   * @throws StoppedByUserException issues on stopped generation
   */
  String executeLocalAction(AIActionComplexDetails actionDetails, List<Message> prompt, Map<String, String> actionParams) throws CannotComputeCompletionDetailsException, StoppedByUserException;
  
  /**
   * Execute an AI action stream. Allows us to read a message as it is incrementally generated.
   * 
   * @param actionId The ID of the action to execute.
   * @param prompt The user messages.
   * @param actionParams The parameters used in the action definition.
   * @return The AI response.
   */
  Flowable<CompletionChunk> executeActionIncremental(String actionId, List<Message> prompt, Map<String, String> actionParams) throws CannotComputeCompletionDetailsException;

  /**
  * Allows the execution of incremental actions given an {@link AIActionComplexDetails}.
  * @param actionDetails action details, with ID
  * @param messages user messages
  * @param requestParams associated parameters
  * @return the AI response
  * @throws CannotComputeCompletionDetailsException issues on completion
  */
 Flowable<CompletionChunk> executeLocalActionIncremental(AIActionComplexDetails actionDetails,List<Message> messages, Map<String, String> requestParams) throws CannotComputeCompletionDetailsException;

}
