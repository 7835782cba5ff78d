package com.valtevik.positron.utilities.functions;

/**
 * Function signature used by AI to call remove/reset persistent memory store associated with a project
 * 
 */
public class ClearMemoryFunctionSignature implements ChatFunctionSignature {

	@Override
	public String getName() {
		return "clear_memory";
	}

	@Override
	public String getDescription() {
		return "Clear/reset the persistent memory which is used when interracting with the AI engine.\nThe function can also called when the users asks to forget everything you know about them.\nAsk for confirmation before calling this function.";
	}

	
	@Override
  public String getUIDecriptionForChatMessage() {
    return "Clear saved memory";
  }
	
	/**
	 * With a null parameter class, toDto sends an empty object schema and deserializeArguments
	 * returns null.
	 */
	@Override
	public Class<?> getParameters() {
		// Function does not have any parameters
		return null;
	}

	@Override
  public boolean isEnabled() {
    // The function is disabled when no helper has been registered, not only when persistent memory
    // is off.
    FunctionsAndRAGHelper projectRAGHelper = FunctionsAndRAGHelperProvider.getProjectRAGHelper();
    return ChatFunctionSignature.super.isEnabled() && projectRAGHelper != null &&
        projectRAGHelper.isPersistentMemoryStoreEnabled();
  }
}
