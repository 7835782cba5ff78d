package com.valtevik.positron.core.tools;

import com.valtevik.positron.api.connector.dto.CompletionToolCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for Tools Executor.
 * 
 *
 */
public class ToolsExecutorUtil {

  /**
   * Constructor.
   */
  private ToolsExecutorUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Merges partial tool calls delivered in streaming.
   * 
   * @param toolCalls The tool calls received in streaming.
   * 
   * @return The merged tool calls.
   */
  public static List<CompletionToolCall> mergeToolCallsFromStreamChunks(List<CompletionToolCall> toolCalls) {
    Map<String, CompletionToolCall> mergedToolCalls = new HashMap<>();
    // If any chunk carries an index, all chunks are keyed by index, and a missing index becomes
    // the key "null". Otherwise chunks are keyed by ID.
    boolean toolCallWithIndexFound = false;
    for (CompletionToolCall toolCall : toolCalls) {
      if (toolCall.getIndex() != null) {
        toolCallWithIndexFound = true;
        break;
      }
    }
    for (CompletionToolCall toolCall : toolCalls) {
      // Use index (if available) or ID as the key to merge right ToolCall.
      String key = toolCallWithIndexFound ? String.valueOf(toolCall.getIndex()) : toolCall.getId();
      // Merge Tool Calls
      if (mergedToolCalls.containsKey(key)) {
        // The first chunk for a key is kept and mutated in place. Later argument fragments are
        // appended in arrival order, e.g. "{\"a\":" then "1}" gives "{\"a\":1}". Name and ID come
        // from the first chunk.
        CompletionToolCall completionToolCall = mergedToolCalls.get(key);
        if (completionToolCall.getFunction().getArguments() != null) {
          if (toolCall.getFunction().getArguments() != null) {
            completionToolCall.getFunction()
                .setArguments(completionToolCall.getFunction().getArguments()
                    + toolCall.getFunction().getArguments());
          }
        } else {
          completionToolCall.getFunction().setArguments(toolCall.getFunction().getArguments());
        }
      } else {
        mergedToolCalls.put(key, toolCall);
      }
    }
    
    // HashMap iteration order, so the result need not follow the index order.
    return new ArrayList<>(mergedToolCalls.values());
  }
  
}
