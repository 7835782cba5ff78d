package com.valtevik.positron.utilities.functions;

/**
 * Function signature for expand_context which is used by AI to obtain a bigger chunk for the file, when the context doesn't contain enough information
 * 
 */
public class ExpandContextFunctionSignature implements RAGFunctionSignature {

	@Override
	public String getName() {
		return "expand_context";
	}

	@Override
	public String getDescription() {
		return "Obtain a larger portion of the document if the initial content is insufficient for addressing the problem. If necessary, call the function multiple times to ensure you have enough context.";
	}

	@Override
	public String getUIDecriptionForChatMessage() {
	  return "Get extended context";
	}
	
	/**
	 * Without parameters, the default toDto sends an empty object schema, and arguments always
	 * deserialize to null.
	 */
	@Override
	public Class<?> getParameters() {
		// Function does not have any parameters
		return null;
	}

}
