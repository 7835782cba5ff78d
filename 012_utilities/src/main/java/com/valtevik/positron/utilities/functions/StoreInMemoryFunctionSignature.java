/*
 * Declares the chat function that records a user rule or preference in persistent long-term
 * memory, with its arguments shaped by Memory. It is offered only when three conditions hold: the
 * inherited default check passes, the project helper exists, and that helper reports its
 * persistent memory store as enabled.
 */
package com.valtevik.positron.utilities.functions;

/**
 * The signature for the function to store preferences and rules persistently.
 */
public class StoreInMemoryFunctionSignature implements ChatFunctionSignature {

  @Override
  public String getName() {
    return "store_in_memory";
  }

  @Override
  public String getDescription() {
    return "Record a user preference in a persistent long-term memory.\n"
        + "Invoke this function whenever the end user provides a rule, preference, or directive — explicitly or implicitly — about formatting, content style, behavior, or any other instruction meant to guide future interactions. This includes instructions stated as requirements, rules, or best practices, even if not phrased as a direct command to \"remember\" or \"store.\" Use this function to ensure that further actions will take into account user preferences in future interactions.";

  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Update saved memory";
  }

  @Override
  public Class<?> getParameters() {
    return Memory.class;
  }

  @Override
  public boolean isEnabled() {
    // The helper is fetched once and null-checked before isPersistentMemoryStoreEnabled is called,
    // so a missing helper yields false rather than a NullPointerException.
    FunctionsAndRAGHelper projectRAGHelper = FunctionsAndRAGHelperProvider.getProjectRAGHelper();
    return ChatFunctionSignature.super.isEnabled() 
        && projectRAGHelper != null
        && projectRAGHelper.isPersistentMemoryStoreEnabled();
  }
}
