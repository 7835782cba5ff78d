package com.valtevik.positron.core.tools;

import com.valtevik.positron.api.connector.dto.AssistantMessage;
import com.valtevik.positron.api.connector.dto.CompletionChoice;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionFunctionCall;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.CompletionToolCall;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.api.CompletionResponseUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.InvokeActionHelper;
import com.valtevik.positron.utilities.functions.InvokeActionHelperProvider;

import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;

/**
 * Runs the tool calls in a completion, appends them and their responses to the conversation, asks
 * the model again, and repeats until a response has no tool calls.
 */
public abstract class ToolsExecutionHandler {
  private static final Logger log = LoggerFactory.getLogger(ToolsExecutionHandler.class);
  
  /**
   * Listener for tools executor class.
   */
  private ToolsExecutorListener executorListener;
  
  /**
   * @return The object used to execute tools. 
   */
  public abstract ToolsExecutorBase getToolsExecutor();
  
  /**
   * Handles tool calls by executing the appropriate tools and updating the completion response.
   * 
   * This method is responsible for executing tool calls based on the provided completion response 
   * and input messages. It handles recursively any nested tool calls and returns the updated
   * completion response after all tools have been executed.
   * 
   * @param inputMessages             The list of input messages.
   * @param completionResponse        The completion response to process.
   * @param actionExecutor            The function to execute when processing additional calls if any.
   * @param notifyListener            <code>true</code> to notify the tools executor listener.
   * 
   * @return A CompletionResponse object with the results of the tool calls.
   * @throws StoppedByUserException if the execution is stopped by the user during the processing.
   * @throws CannotComputeCompletionDetailsException If a tool call fails fatally.
   */
  public CompletionResponse handleToolCalls(
      List<Message> inputMessages,
      CompletionResponse completionResponse,
      ActionExecutorFunction<CompletionResponse> actionExecutor,
      boolean notifyListener) throws StoppedByUserException, CannotComputeCompletionDetailsException {
    
    // A null response, or one with no choices, is returned unchanged.
    List<CompletionChoice> completionChoices = completionResponse != null ? completionResponse.getChoices() : null;
    if(completionChoices != null) {
      List<CompletionToolCall> toolCalls = CompletionResponseUtil.getToolCalls(completionResponse);
      if(!toolCalls.isEmpty()) {
        // With notifyListener false the listener is not passed on. The user's stop request is then
        // not checked between calls either.
        try {
          // Execute tools.
          List<Message> messagesWithResponses = executeTools(
              toolCalls,
              CompletionResponseUtil.getCompletion(completionResponse),
              inputMessages,
              completionResponse.getModel(),
              notifyListener ? executorListener : null);
          // Execute the action
          completionResponse = actionExecutor.execute(messagesWithResponses);
          // Recursive call for handling additional tool calls
          completionResponse = handleToolCalls(messagesWithResponses, completionResponse, actionExecutor, notifyListener);
        } catch (CannotExecuteFunctionException e) {
          // Only fatal tool errors get here; non-fatal ones become "ERROR: " responses.
          throw new CannotComputeCompletionDetailsException(e.getMessage(), e);
        }
      }
    }
    return completionResponse;
  }
  
  
  /**
   * Recursively handles tool calls by executing the necessary tools and updating 
   * the completion response based on the results of the tool executions.
   *
   * @param inputMessages             List of input messages to be processed.
   * @param completionResponseFlux    Flux of initial completion chunks from the conversation.
   * @param actionExecutor            Function to execute that generates new completion chunks.
   * 
   * @return Updated Flux containing the latest completion chunks after processing all tool calls.
   */
  public Flowable<? extends CompletionChunk> handleToolCalls(
      List<Message> inputMessages,
      Flowable<? extends CompletionChunk> completionResponseFlux,
      ActionExecutorFunction<Flowable<? extends CompletionChunk>> actionExecutor) {

    // This state belongs to one call, not one subscription. Subscribing twice to the result would
    // append to the same lists.
    List<CompletionToolCall> toolCalls = new ArrayList<>();
    StringBuilder allCompletion = new StringBuilder();
    // An array, so the lambda can update it. It holds the last non-null model name.
    final String[] model = new String[1];
    
    return completionResponseFlux
      .doOnNext(chunk -> {
        String completion = CompletionResponseUtil.getCompletion(chunk);
        if (completion != null) {
          allCompletion.append(completion);
        }
        if (chunk.getChoices() != null && !chunk.getChoices().isEmpty()) {
          if (chunk.getModel() != null) {
            model[0] = chunk.getModel();
          }
          // Streamed chunks carry fragments of tool calls, which are merged only once a finish
          // reason arrives.
          toolCalls.addAll(CompletionResponseUtil.getToolCalls(chunk));
        }
      })
      .flatMap(chunk -> {
        // Every chunk is still passed on. When tools run, the follow-up stream is emitted after
        // the chunk that finished.
        Flowable<? extends CompletionChunk> toRet = Flowable.just(chunk);
        // Check if we need to execute tool calls
        if (!toolCalls.isEmpty() && CompletionResponseUtil.getFinishReason(chunk) != null) {
          try {
            // Merge the stream chunks to get proper function calls
            List<CompletionToolCall> newToolCalls = ToolsExecutorUtil.mergeToolCallsFromStreamChunks(toolCalls);

            // Execute tools
            List<Message> messagesWithResponses = executeTools(
                newToolCalls,
                allCompletion.toString(),
                inputMessages,
                model[0], 
                executorListener);
            // Execute the action function and replace the content of completionResponseFlux
            Flowable<? extends CompletionChunk> newCompletionResponseFlux = actionExecutor.execute(messagesWithResponses);

            // Recursive call for handling additional tool calls
            toRet = handleToolCalls(messagesWithResponses, newCompletionResponseFlux, actionExecutor);
          } catch (CannotExecuteFunctionException e) {
            // Inside flatMap the failure is sent through the stream rather than thrown.
            toRet = Flowable.error(new CannotComputeCompletionDetailsException(e.getMessage(), e));
          }
        }
        return toRet;
      });
  }
  
  /**
   * Execute the tool calls.
   * 
   * @param toolCalls                 The tool calls.
   * @param extraInfoToolCall         The completion response content.
   * @param initialMessages           The conversation messages.
   * @param model                     The model used for the conversation.
   * @param executorListener          The tool execution listener.
   * 
   * @return The list of {@link Message}'s containing request details and the tool calls response details.
   * 
   * @throws CannotExecuteFunctionException If a function execution fails fatally.
   */
  private List<Message> executeTools(
      List<CompletionToolCall> toolCalls, 
      String extraInfoToolCall, 
      List<Message> initialMessages,
      String model, 
      ToolsExecutorListener executorListener) throws CannotExecuteFunctionException {
    if (executorListener != null) {
      // Notify that the tools are about to be executed
      executorListener.startingToProcessFunctionCalls(toolCalls, extraInfoToolCall, model);
    }
    
    // Add tool call details(assistant message)
    initialMessages.add(new AssistantMessage(toolCalls, extraInfoToolCall));
    
    // Execute each tool call
    for (CompletionToolCall toolCall : toolCalls) {
      // Calls after a stop get no response message, but allFunctionsExecuted is still sent.
      if (executorListener != null && executorListener.isStopped()) {
        // Execution stopped by the user
        break;
      }
      // Add function response
      final CompletionFunctionCall function = toolCall.getFunction();
      initialMessages.add(executeFunctionAndNotifyListener(function.getName(), toolCall.getId(), function.getArguments(), executorListener));
    }
    
    if (executorListener != null) {
      executorListener.allFunctionsExecuted();
    }
    
    // This is the caller's list, changed in place, not a copy.
    return initialMessages;
  }
  
  /**
   * Handles the execution of a specified function, notifies tools executor listeners,
   * and processes the result.
   * 
   * @param functionName    The name of the function to be executed.
   * @param toolCallId      The unique identifier for the tool execution call.(e.g. "call_abc123")
   * @param arguments       The arguments of the function executed. (in string(JSON format))
   * @param executorListener The tool execution listener, may be null.
   * 
   * @return A {@link ToolCallResponseMessage} containing the result of the function execution.
   * 
   * @throws CannotExecuteFunctionException If the function execution fails.
   */
  protected ToolCallResponseMessage executeFunctionAndNotifyListener(
      String functionName, 
      String toolCallId, 
      String arguments, 
      ToolsExecutorListener executorListener) throws CannotExecuteFunctionException {
    // An empty response is returned when no executor exists, so the model still gets an answer for
    // this call id.
    ToolCallResponseMessage toRet = new ToolCallResponseMessage(toolCallId, "");
    
    ToolsExecutorBase toolsExecutor = getToolsExecutor();
    String message = null;
    if(executorListener != null) {
      // The signature is needed only for the UI description, so it is skipped without a listener.
      ChatFunctionSignature signature = toolsExecutor.searchForFunctionSignature(functionName);
      if(signature != null) {
        Function<String, String> actionNameMapper = createActionNameMapper();
        message = ParamsDescriptionUtil.getUIFunctionCallWithParamsDescription(
            signature, 
            arguments,
            actionNameMapper);
      } else {
        message = "Call to missing function: '" + functionName + "'";
      }
      executorListener.startingToExecute(
          toolCallId, 
          functionName, 
          message, 
          arguments);
    }
    
    // An unknown function is not an error here. The empty response is returned, and
    // functionExecuted is not sent.
    if(!toolsExecutor.isAbleToExecuteFunction(functionName)) {
      if(executorListener != null) {
        // Cannot find executor
        executorListener.functionExecutionFailed(
            new CannotExecuteFunctionException("Cannot find an executor for function '" + functionName + "'"));
      }
    } else {
      try {
        String functionResult = toolsExecutor.executeFunction(
            toolCallId,
            functionName, 
            arguments);
        toRet.setContent(Arrays.asList(new MessageTextContent(functionResult)));
      } catch (CannotExecuteFunctionException e) {
        log.error("Cannot execute function '{}' because: {}; isFatalError: {}", 
            functionName,
            e.getMessage(), 
            e.isFatal());
        // Non-fatal errors are passed to the model as text, so it can correct the call.
        toRet.setContent(Arrays.asList(new MessageTextContent("ERROR: " + e.getMessage())));
        
        if (executorListener != null) {
          // Notify the listener about the failed execution
          executorListener.functionExecutionFailed(e);
        }
        
        // Rethrown after the listener is told. No response message is added for this call, and
        // functionExecuted is not sent.
        if(e.isFatal()) {
          // Avoid re-calling other functions, if one fails
          throw e;
        }
      }
      
      if(executorListener != null) {
        executorListener.functionExecuted(toRet);
      }
    }
    
    return toRet;
  }
  
  /**
   * Creates a helper function to map action IDs to their original names.
   * 
   * @return A Function that maps an action ID to its original name.
   */
  private Function<String, String> createActionNameMapper() {
    // Stays null when no invoke-action helper is registered.
    Function<String, String> actionNameMapper = null;
    InvokeActionHelper helper = InvokeActionHelperProvider.getInvokeActionHelper();
    if(helper != null) {
      actionNameMapper = new Function<String, String>() {
        @Override
        public String apply(String actionID) {
          return helper.getActionName(actionID, getParams());
        }
      };
    }
    return actionNameMapper;
  }
  
  /**
   * Set a listener for notifications about the tools execution.
   * 
   * @param listener Executor listener.
   */
  public void setToolsExecutorListener(ToolsExecutorListener listener) {
    this.executorListener = listener;
  }
  
  /**
   * Remove base listeners for notifying about tools execution progress.
   */
  public void removeToolsExecutorListeners() {
    this.executorListener = null;
  }
  
  /**
   * @return The extra parameters used when resolving action names, or null.
   */
  protected Map<String, Object> getParams() {
    // Subclasses override this to pass parameters to the action name lookup.
    return null;
  }
  
}
