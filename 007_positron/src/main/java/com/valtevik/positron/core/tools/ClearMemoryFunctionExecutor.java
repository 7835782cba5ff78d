/*
 * Tool that empties the stored memory option and reports the rules that were in it.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.ClearMemoryFunctionSignature;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

public class ClearMemoryFunctionExecutor implements FunctionExecutor {

  private ClearMemoryFunctionSignature signature = new ClearMemoryFunctionSignature();
  
  @Override
  public ChatFunctionSignature getFunctionSignature() {
    return signature;
  }

  @Override
  public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException {
    PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
    // An unset option reads as the empty string, so the later indexOf calls never see null.
    String currentMemory = pw.getOptionsStorage().getOption("oxygen.positron.plugin.memory", "");
    
    // Remove the separators from the current memory
    int indexOfSeparators = currentMemory.indexOf("----");
    int lastIndexOfSeparators = currentMemory.lastIndexOf("----");

    // For "a----r1\nr2----b" the first separator is at 1 and the last at 7, giving "r1\nr2"; with
    // a single "----" both indexes match and the text is kept whole.
    if(indexOfSeparators != -1 && lastIndexOfSeparators > indexOfSeparators) {
      currentMemory = currentMemory.substring(indexOfSeparators + "----".length(), lastIndexOfSeparators);
    }
    
    // Clear the memory
    pw.getOptionsStorage().setOption("oxygen.positron.plugin.memory", "");
    // The report is built from the text read before the option was reset.
    return "Memory cleared, removed rules:\n" + currentMemory;
  }

  @Override
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy() {
		return ThreadFunctionCallStrategy.KEEP_ONLY_LAST_CALL;
  }
}
