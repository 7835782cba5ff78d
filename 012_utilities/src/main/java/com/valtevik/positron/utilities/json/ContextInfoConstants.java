package com.valtevik.positron.utilities.json;

public interface ContextInfoConstants {

	/**
	 * Name of the context prompt parameter.
	 */
   String CONTEXT_PROMPT_PARAM_NAME = "contextPrompt";
	
	/**
	 * Evaluates to "${contextPrompt}", which getPrompt ensures every prompt contains.
	 */
	String CONTEXT_PROMPT = "${" + CONTEXT_PROMPT_PARAM_NAME + "}";
}
