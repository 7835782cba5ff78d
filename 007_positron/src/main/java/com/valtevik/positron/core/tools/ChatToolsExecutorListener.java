package com.valtevik.positron.core.tools;

import com.valtevik.positron.api.connector.dto.CompletionToolCall;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;
import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.chat.ChatInteractor;

import java.util.List;

/**
 * Tool executor steps listener to be used for updating Chat UI.
 */
public class ChatToolsExecutorListener implements ToolsExecutorListener {

	/**
	 * Interactor with the UI. Used for updating the UI informing the user about the current status of the conversation.
	 */
	private ChatInteractor chatInteractor;
	/**
	 * Flag indicating that the listener was stopped and will no longer update the UI.
	 */
	private boolean stopped = false;
	/**
	 * ActionInteractor associated to the tool executor.
	 */
	private ActionInteractor actionInteractor;
	
	/**
	 * Constructor.
	 * 
	 * @param chatInteractor      The panel with chat requests.
	 * @param actionInteractor    The ActionInteractor associated to the ToolsExecutor that the listener will be registered to.
	 */
	public ChatToolsExecutorListener(ChatInteractor chatInteractor, ActionInteractor actionInteractor) {
	  // A null chatInteractor is allowed, and every callback then does nothing.
	  this.chatInteractor = chatInteractor;
	  this.actionInteractor = actionInteractor;
	}

	@Override
	public void startingToProcessFunctionCalls(List<CompletionToolCall> functionCalls, String extraInfoToolCall,
			String model) {
			
	  // Every callback is skipped once stop() has been called, so a stopped listener never updates
	  // the chat UI.
	  if (!stopped && chatInteractor != null) {
			chatInteractor.showFunctionsExecutionStarted(functionCalls, extraInfoToolCall, model, actionInteractor);
		}
	}

	@Override
	public void startingToExecute(String toolId, String name, String description, String arguments) {
		if (!stopped && chatInteractor != null) {
			chatInteractor.showFunctionExecutionStarted(toolId, name, description, arguments, actionInteractor);
		}
	}

	@Override
	public void functionExecutionFailed(CannotExecuteFunctionException ex) {
		if (!stopped && chatInteractor != null) {
			chatInteractor.showFunctionExecutionFailed(ex);
		}	
	}

	@Override
	public void functionExecuted(ToolCallResponseMessage toolCallResponseMessage) {
		if (!stopped && chatInteractor != null) {
			chatInteractor.showFunctionExecuted(toolCallResponseMessage);
		}
	}
	
	@Override
	public void allFunctionsExecuted() {
		if (!stopped && chatInteractor != null) {
		  chatInteractor.showAllFunctionsExecuted();
		}
	}

	/**
	 * Stopping cannot be undone, because nothing resets the flag.
	 */
	public void stop() {
		stopped = true;
	}
	
	@Override
	public boolean isStopped() {
		return stopped;
	}
}
