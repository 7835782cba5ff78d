package com.valtevik.positron.core.tools.thread.strategy;

import com.valtevik.positron.api.connector.dto.AssistantMessage;
import com.valtevik.positron.api.connector.dto.CompletionToolCall;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;
import com.valtevik.positron.core.tools.ToolsExecutorBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Utility class for function call strategies functionalities.
 */
public class ThreadFunctionCallStrategyUtil {

	
	private ThreadFunctionCallStrategyUtil() {}
	
	
	/**
	 * Apply filtering on tool call / response messages based on <code>ThreadFunctionCallStrategy</code>.
	 * 
	 * @param messages All messages.
	 * @param toolsExecutor Provides the strategy for each function. When <code>null</code>, all tool calls are discarded.
	 * @return The filtered messages.
	 */
	public static List<Message> applyFilteringToolCallsStrategies(List<Message> messages, ToolsExecutorBase toolsExecutor) {
		List<Message> toReturnFilteredMessages = new ArrayList<>();
		
		// Keep track of the used functions, for filtering strategy.
		Set<String> processedCalls = new HashSet<>();
		List<ToolCallResponseMessage> toolResponses = new ArrayList<>();
		
		// Go in reverse order.
		for(int i = messages.size() - 1; i >= 0; i--) {
			Message currentChatMessage = messages.get(i);
			
			if(currentChatMessage instanceof ToolCallResponseMessage) {
				// Keep the tool responses messages, it contains a reponse for one of the assistant calls.
				toolResponses.add((ToolCallResponseMessage)currentChatMessage);
				
			} else if(currentChatMessage instanceof AssistantMessage) {
				// The assistant message that has as content a TOOL CALL
				AssistantMessage assitantToolCallsMessage = (AssistantMessage) currentChatMessage;
				
				if(assitantToolCallsMessage.getToolCalls() != null) {
					// The tool calls will have their corresponding tool response, we can take the frequency threshold into account.
					// Keep adding tool call response messages only if frequency is KEEP_ALL_CALLS or KEEP_ONLY_LAST_CALL and the
					// current call is the first instance of it.
					if(toolsExecutor != null) {
					    // With no executor the tool-call message and its collected responses are
					    // dropped entirely.
					    toReturnFilteredMessages.addAll(
							filterToolCallsAndResponses(assitantToolCallsMessage, toolResponses, toolsExecutor, processedCalls));
					}
					
					// clear the recorded responses, new unrelated tool responses could be send between the tool calls.
					toolResponses.clear();
				} else {
					toReturnFilteredMessages.add(currentChatMessage);
				}
			} else {
				// Normal chat message.
				toReturnFilteredMessages.add(currentChatMessage);
			}
		}
		
		// Messages were gathered newest first; reversing restores the thread order. Each kept
		// assistant message then comes before its responses, because the helper appends it after
		// them.
		Collections.reverse(toReturnFilteredMessages);
		return toReturnFilteredMessages;
	}
	
	/**
	 * Filter a list of tool calls and responses based on the strategy of each called function.
	 * 
	 * @param assitantToolCallsMessage The assistant call tool assitantToolCallsMessage.
	 * @param toolResponses The current tool responses.
	 * @param toolsExecutor Provides the strategy to follow for each function. 
	 * @param processedCalls The already filtered function names, to feed when strategy is KEEP_ONLY_LAST_CALL.
	 * @return The filtered messages that respect the limitations.
	 */
	private static List<Message> filterToolCallsAndResponses(AssistantMessage assitantToolCallsMessage, List<ToolCallResponseMessage> toolResponses,
	        ToolsExecutorBase toolsExecutor, Set<String> processedCalls) {
		List<Message> toReturn = new ArrayList<>();
		// The given tool calls will have their corresponding tool response.
		List<CompletionToolCall> toolCalls = assitantToolCallsMessage.getToolCalls();
		List<CompletionToolCall> filteredToolCalls = new ArrayList<>();
		
		for(int j = toolCalls.size() - 1; j >= 0; j--) {
			CompletionToolCall completionToolCall = toolCalls.get(j);
			// Identify the tool response for this tool call.
			Optional<ToolCallResponseMessage> callResponse = toolResponses.stream()
					.filter(response -> response.getToolCallId().equals(completionToolCall.getId()))
					.findFirst();
			
			// A call with no matching response is dropped, even under KEEP_ALL_CALLS.
			if(callResponse.isPresent()) {
				String functionName = completionToolCall.getFunction().getName();
				ThreadFunctionCallStrategy strategy = toolsExecutor.getFunctionCallsRequestThreadStrategy(functionName);
				
				// DISCARD_ALL_CALLS, or any other strategy value, matches neither branch, so both
				// the call and its response are dropped. Only kept calls mark their function as
				// processed.
				if(strategy == ThreadFunctionCallStrategy.KEEP_ALL_CALLS 
						|| (strategy == ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL 
								&& !processedCalls.contains(functionName))) {
					// We keep it anyway, we need the tool calls mapped with responses;
					filteredToolCalls.add(completionToolCall);
					toReturn.add(callResponse.get());
					
					// Compute the frequency for this tool call, we keep the last (or all), only if it is the first instance of it in the history.
					processedCalls.add(functionName);
				}
			}
		}
		
		// If no call survives, the whole assistant message is dropped, including its text content.
		if(!filteredToolCalls.isEmpty()) {
			// Calls were gathered last to first; reversing restores their order inside the rebuilt
			// message.
			Collections.reverse(filteredToolCalls);
			toReturn.add(new AssistantMessage(filteredToolCalls, assitantToolCallsMessage.getContent()));
		}
		
		return toReturn;
	}
	
}
