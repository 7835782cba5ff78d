/*
 * Declares the tool that runs an AI action by ID on given content; it implements
 * ChatFunctionSignature directly rather than RAGFunctionSignature, so its enablement depends on an
 * invoke-action helper being registered, not on RAG settings.
 */
package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.utilities.functions.parameters.InvokeActionParams;

/**
 * The Invoke Action function signature.
 */
public class InvokeActionFunctionSignature implements ChatFunctionSignature {
  
  @Override
  public String getName() {
    return "invoke_ai_action";
  }
  
  @Override
  public String getDescription() {
    // The model is told to call the action-listing tool first; the quoted name must match that
    // tool's registered name.
    return "USE ONLY when the end user's explicit intention is to invoke an AI action. " +
        "You must FIRST call the 'retrieve_all_ai_actions' tool in order to find out all available action IDs and descriptions. " +
        "Afterwards you can invoke an action by passing an available action ID and content to process.";
  }
  
  @Override
  public Class<?> getParameters() {
    return InvokeActionParams.class;
  }
  
  @Override
  public String getUIDecriptionForChatMessage() {
    return "Invoke AI action";
  }
  
  @Override
  public boolean isEnabled() {
    // Both the base enablement and a registered InvokeActionHelper are needed; clearing the helper
    // through InvokeActionHelperProvider hides the tool.
    return ChatFunctionSignature.super.isEnabled()
        && InvokeActionHelperProvider.getInvokeActionHelper() != null;
  }
}
