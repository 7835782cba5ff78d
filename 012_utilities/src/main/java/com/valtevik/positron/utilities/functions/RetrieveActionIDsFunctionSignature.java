/*
 * Declares the chat function that lists the available AI actions. It has a fixed name, no
 * parameter type, and is offered only while an invoke-action helper is registered.
 */
package com.valtevik.positron.utilities.functions;

/**
 * The signature for the function to retrieves IDs and descriptions for each available AI action.
 */
public class RetrieveActionIDsFunctionSignature implements ChatFunctionSignature{

  @Override
  public String getName() {
    return "retrieve_all_ai_actions";
  }

  @Override
  public String getDescription() {
    return "USE ONLY when the end user's explicit intention is to invoke an AI action. Retrieves IDs and descriptions for each available AI action.";
  }

  @Override
  public Class<?> getParameters() {
    return null;
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Retrieve AI actions";
  }

  @Override
  public boolean isEnabled() {
    // The inherited default check must pass and InvokeActionHelperProvider must hold a non-null
    // helper; if the default is false, && short-circuits and the provider is never queried.
    return ChatFunctionSignature.super.isEnabled() 
        && InvokeActionHelperProvider.getInvokeActionHelper() != null;
  }
}
