package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.api.CompletionChunk;
import com.valtevik.positron.core.api.CompletionResponse;
import com.valtevik.positron.utilities.functions.FunctionSignaturesRepository;
import com.valtevik.positron.utilities.functions.FunctionSignaturesRepositoryBase;
import com.valtevik.positron.utilities.json.AssistantMessage;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.ToolCallResponseMessage;
import com.valtevik.positron.utilities.openai.CompletionChoice;
import com.valtevik.positron.utilities.openai.CompletionFunctionCall;
import com.valtevik.positron.utilities.openai.CompletionToolCall;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;

/**
 * Executor for tools. 
 * 
 *
 */
public class ToolsExecutor extends ToolsExecutorBase {
  
  private static final Logger log = LoggerFactory.getLogger(ToolsExecutor.class);
  /**
   * The listener.
   */
  private ToolsExecutorListener executorListener;
  
  /**
   * Called from the ToolsExecutorBase constructor, before this class's fields are initialized.
   * Executors are found through ServiceLoader registrations. If two of them share a function name,
   * the later one replaces the earlier one in the map.
   */
  @Override
  protected List<FunctionExecutor> loadToolsExecutors() {
    List<FunctionExecutor> functionExecutors = new ArrayList<FunctionExecutor>();
    ServiceLoader<FunctionExecutor> serviceLoader = ServiceLoader.load(FunctionExecutor.class);
    for (FunctionExecutor functionExecutor : serviceLoader) {
      functionExecutors.add(functionExecutor);
    }
    return functionExecutors;
  }
  
  @Override
  protected FunctionSignaturesRepositoryBase getFunctionSignaturesRepository() {
    // Only the base constructor uses this, to log declared functions that have no executor, so a
    // new instance per call is enough.
    return new FunctionSignaturesRepository();
  }
  
  /**
   * Handles the tool calls (if available). 
   * If tool calls are available in the response, it will execute all needed tools.
   * 
   * 
   * @param inputMessages   The input messages from the conversation.
   * @param completionResponse the completion response (a simple complete completion response with all data).   
   * @param actionExecutor The executor for an action.
   * 
   * @return the response after executing the tools (or the same response received if no tool executed).
   *
   * @throws StoppedByUserException   The process was stopped by the user.
   * @throws CannotComputeCompletionDetailsException 
   */
  public CompletionResponse handleToolCalls(List<Message> inputMessages, CompletionResponse completionResponse, ActionExecutorFunction<CompletionResponse> actionExecutor) throws StoppedByUserException, CannotComputeCompletionDetailsException {
    List<CompletionChoice> completionChoices = completionResponse.getChoices();
    if (completionChoices != null) {
      // Only the first choice (index 0) is checked for tool calls. Other choices are ignored.
      List<CompletionToolCall> toolCalls = completionResponse.getToolCalls(0);
      if (!toolCalls.isEmpty()) {
        try {
          // executeTools appends to inputMessages itself, so the caller's list grows with the
          // assistant message and one response per tool call.
          List<Message> messagesWithResponses = 
              executeTools(toolCalls, completionResponse.getCompletion(0), inputMessages, completionResponse.getModel());
          
          
          //INFO: send the tool responses messages
          completionResponse = actionExecutor.execute(messagesWithResponses);
          
          // Recursion continues as long as each new response asks for more tools. The final
          // response is the first one without tool calls.
          completionResponse = handleToolCalls(messagesWithResponses, completionResponse, actionExecutor);
        } catch (CannotExecuteFunctionException e) {
          throw new CannotComputeCompletionDetailsException(e.getMessage());
        }
      }
    }

    return completionResponse;
  }
  
  /**
   * Handles the tool calls (if available). 
   * If tool calls are available in the response, it will execute all needed tools.
   * 
   * 
   * @param inputMessages   The input messages from the conversation.
   * @param completionResponseFlux the completion response (a flux with the streamed completion chunks; the tool call chunks are merged here).
   * @param actionExecutor The executor for an action.
   * 
   * @return the response after executing the tools (or the same response received if no tool executed).
   */
  public Flowable<CompletionChunk> handleToolCalls(List<Message> inputMessages, Flowable<CompletionChunk> completionResponseFlux,
      ActionExecutorFunction<Flowable<CompletionChunk>> actionExecutor) {
    // These holders gather state across every chunk of this stream. The model is kept in a
    // one-element array because the lambdas can only capture effectively final variables.
    List<CompletionToolCall> toolCalls = new ArrayList<CompletionToolCall>();
    StringBuilder allCompletion = new StringBuilder();
    String[] model = new String[1];
    
    return completionResponseFlux
      .doOnNext(it -> {
         String completion = it.getCompletion(0);
         if (completion != null) {
           allCompletion.append(completion);
         }
         
         // Tool call deltas and the model are taken only from chunks that carry choices. The
         // completion text is taken from every chunk.
         if (it.getChoices() != null && !it.getChoices().isEmpty()) {
           if (it.getModel() != null) {
             model[0] = it.getModel();
           }
           toolCalls.addAll(it.getToolCalls(0));
         }
      }) 
      .flatMap(chunk -> {
        Flowable<CompletionChunk> toRet = Flowable.just(chunk);
        if (toolCalls.size() > 0) {
          // Tools run only once the finish reason arrives, so every delta of every tool call has
          // been collected first.
          if (chunk.getFinishReason() != null) {
            try {
              // Stream chunks hold fragments of tool calls, so they are merged by index before
              // they run.
              List<Message> messagesWithResponses = executeTools(ToolsExecutorUtil.mergeToolCallsFromStreamChunks(toolCalls),
                  allCompletion.toString(), inputMessages, model[0]);
              Flowable<CompletionChunk> newCompletionResponseFlux = (Flowable<CompletionChunk>) actionExecutor.execute(messagesWithResponses);
              toRet = handleToolCalls(messagesWithResponses, newCompletionResponseFlux, actionExecutor);              
            } catch (CannotExecuteFunctionException e) {
              // Inside the operator the failure is emitted as a stream error rather than thrown.
              toRet = Flowable.error(new CannotComputeCompletionDetailsException(e.getMessage()));
            }
          }
        }
        return toRet;
      });
  }
  
  /**
   * Executes the AI found tools.
   * 
   * @param toolCalls     The tool calls.
   * @param extraInfoToolCall         The assistant completion text.
   * @param initialMessages           The initial messages before executing tools.
   * @param model                     The AI model.
   * 
   * @return The initial messages plus the assistant tools message and tool responses messages.
   * @throws CannotExecuteFunctionException 
   */
  private List<Message> executeTools(List<CompletionToolCall> toolCalls, String extraInfoToolCall, List<Message> initialMessages, String model) throws CannotExecuteFunctionException {
    if (executorListener != null) {
      executorListener.startingToProcessFunctionCalls(toolCalls, extraInfoToolCall, model);
    }
    
    // The assistant message carrying the tool calls is added before their responses, so each
    // response follows the call it answers.
    initialMessages.add(new AssistantMessage(toolCalls, extraInfoToolCall));
    
    for (CompletionToolCall toolCall : toolCalls) {
      CompletionFunctionCall function = toolCall.getFunction(); 

      // The response is linked to its call by the tool call id. A non-fatal failure yields an
      // empty content string.
      ToolCallResponseMessage toolCallResponseMessage = 
          new ToolCallResponseMessage(toolCall.getId(), 
              executeFunctionAndNotifyListener(function.getName(), function.getArguments()));
      
      initialMessages.add(toolCallResponseMessage);
      
      if (executorListener != null) {
        executorListener.functionExecuted(toolCallResponseMessage);
      }
    }
        
    if (executorListener != null) {
      executorListener.allFunctionsExecuted();
    }
    
    return initialMessages;
  }
    
  /**
   * Executes an AI function.
   * 
   * @param name              The function name.
   * @param arguments         The function arguments.
   * 
   * @return The result (a message to be sent to the OpenAI service).
   * @throws CannotExecuteFunctionException 
   */
  public String executeFunctionAndNotifyListener(String name, String arguments) throws CannotExecuteFunctionException {
    // For an unknown name the executor is null. No start notification is sent, and executeFunction
    // logs the name and returns "".
    FunctionExecutor executor = functionExecutors.get(name);
    String toRet = "";
    try {
      if (executor != null && executorListener != null) {
        executorListener.startingToExecute(name, executor.getFunctionSignature().getUIDecriptionForChatMessage(), arguments);
      }
      
      toRet = executeFunction(name, arguments);
    } catch (CannotExecuteFunctionException e) {
      log.error("Cannot executor '{}' function: {}, isFatalError: {}", name, e.getMessage(), e.isFatal());
      if (executorListener != null) {
        executorListener.functionExecutionFailed(e.getMessage(), e.isFatal());
      }
      // Non-fatal errors are only logged and reported
      if (e.isFatal()) {
        // A fatal error stops the remaining tool calls in executeTools. The assistant message and
        // earlier responses are already in the message list by then.
        throw e;
      }
    }
    
    return toRet;
  }
    
  /**
   * Set the tools executor listener.
   * 
   * @param listener The listener.
   */
  public void setToolsExecutorListener(ToolsExecutorListener listener) {
    this.executorListener = listener;
  }

  /**
   * Removes the tools executor listeners. 
   */
  public void removeToolsExecutorListeners() {
    this.executorListener = null;
  }

}
