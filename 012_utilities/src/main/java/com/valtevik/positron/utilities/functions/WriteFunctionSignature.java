/*
 * Marks chat functions that modify content and replaces the inherited enablement check, so they
 * are enabled only when the project helper exists and allows writes.
 */
package com.valtevik.positron.utilities.functions;

/**
 * AI chat write function abstraction.
 */
public interface WriteFunctionSignature extends ChatFunctionSignature{
  
  @Override
  default boolean isEnabled() {
    FunctionsAndRAGHelper projectRAGHelper = FunctionsAndRAGHelperProvider.getProjectRAGHelper();
    if(projectRAGHelper != null) {
      return projectRAGHelper.isWriteEnabledForChatAndActions();
    } else {
      return false;
    }
  }
}
