/*
 * Appends a rule from the tool arguments as a "- " bullet to a memory text kept in the workspace
 * options storage, and returns either the updated rule list or an error message. New bullets go
 * before the last "\n----" marker, so the list stays between the header and the closing rule. Each
 * call reads, edits and writes back the option in one pass.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.Memory;
import com.valtevik.positron.utilities.functions.StoreInMemoryFunctionSignature;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Function executor that stores a rule in the memory option.
 *
 */
public class StoreInMemoryFunctionExecutor implements FunctionExecutor {
  
  /**
   * Tool definition
   */
  private StoreInMemoryFunctionSignature signature = new StoreInMemoryFunctionSignature();

  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return signature;
  }

  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    String returnedMessage = null;
    
    Memory memory = (Memory) arguments;
    // A null or empty rule returns a message without touching the storage.
    if(memory.rule == null || memory.rule.isEmpty()) {
      returnedMessage = "Could not find relevant content to store to memory.";
    } else {
      PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
      if(pw != null && pw.getOptionsStorage() != null) {
        String currentMemory = pw.getOptionsStorage().getOption("oxygen.positron.plugin.memory", "");
        if("".equals(currentMemory)) {
          currentMemory ="# User Preferences\n" + 
          "\n" + 
          "These are the user's registered preferences. Apply only those rules that enhance your response without interfering with the main task or altering the original intent of the request.\n" + 
          "\n" + 
          "----\n" + 
          "----";
        }
        StringBuilder updatedMemory = new StringBuilder();
        // Worked example: the seeded text ends "----\n----", so the index points at the newline
        // before the final "----". The prefix, then "\n- rule", then "\n----" gives "...----\n-
        // rule\n----", and the next rule lands after it.
        int insertionIndex = currentMemory.lastIndexOf("\n----");
        if(insertionIndex == -1) {
          // With no marker, the rule is appended at the end.
          insertionIndex = currentMemory.length();
        }
        updatedMemory.append(currentMemory.substring(0, insertionIndex));
        if(currentMemory != null && !currentMemory.isEmpty()) {
          updatedMemory.append("\n");
        }
        updatedMemory.append("- ").append(memory.rule);
        updatedMemory.append(currentMemory.substring(insertionIndex));
        pw.getOptionsStorage().setOption("oxygen.positron.plugin.memory", updatedMemory.toString());
        // Reads the option back, so the reply shows what the storage holds.
        returnedMessage = "Stored new rule in memory, updated rules list:\n\n"
            + pw.getOptionsStorage().getOption("oxygen.positron.plugin.memory", "");
      } else {
        returnedMessage = "Could not initialize storage location";
      }
    }
    return returnedMessage;
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
    // Keeps every call, so several rules in one request are each stored.
    return ThreadFunctionCallStrategy.KEEP_ALL_CALLS;
  }
}
