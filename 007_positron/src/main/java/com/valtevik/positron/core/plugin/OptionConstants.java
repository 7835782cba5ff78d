package com.valtevik.positron.core.plugin;

/**
 * Option default values.
 */
public abstract class OptionConstants {
	
	/**
	 * Default context placeholder.
	 */
	public static final String CONTEXT_PLACEHOLDER = 
		    "E.g.:\n" + 
			"# Project context\n" + 
			"The current DITA XML project contains technical documentation for repairing wind turbines.\n" + 
			"\n" + 
			"# Audience\n" + 
			"Our clients are technicians and their understanding of English may vary.\n" + 
			"\n" + 
			"# Style guide\n" + 
			"\n" + 
			"There is a set of company specific Style Guide rules which are important to follow when rewriting or creating new content, the most important rules are mentioned below:\n" + 
			"\n" + 
			"- Never use a metaphor, simile, or other figure of speech.\n" + 
			"- Never use a long word where a short one will do.\n" + 
			"- Keep sentences short. If it is possible to cut a word out, always cut it out.\n" + 
			"- Never use the passive where you can use the active.";
	
	/**
	 * Default context info.
	 */
	public static final String CONTEXT_INFO_DEFAULT_VALUE = "";

	/**
	 * Default memory info.
	 */
	public static final String MEMORY_INFO_DEFAULT_VALUE = "";
	
	/**
	 * Default separators for memory info.
	 */
	public static final String MEMORY_INFO_DEFAULT_VALUE_SEPARATORS = "----";
	

	/*
	 * Value imposed to control forwarded user preferences
	 */
	public static final String MEMORY_INFO_IMPOSED_VALUE = "# User Preferences"
	+ "\n\n"
	+ "These are the user's registered preferences. Apply only those rules that enhance your response without interfering with the main task or altering the original intent of the request."
	+ "\n\n"
	+ MEMORY_INFO_DEFAULT_VALUE_SEPARATORS + "\n" + MEMORY_INFO_DEFAULT_VALUE_SEPARATORS;
	
	/**
	 * Default value for enabling the memory info.
	 */
	public static final String MEMORY_INFO_ENABLE_DEFAULT_VALUE = "true";
	
	/**
	 * Default value for the max token number.
	 */
	public static final String MAX_TOKENS_DEFAULT_VALUE = "-1";

	/**
	 * The default value for the actions folder on string form.
	 */
	public static final String ACTIONS_FOLDER_DEFAULT_VALUE = "${pd}/positron-ai-actions";

	/**
	 * The default value for the additional context on string form.
	 */
	public static final String ADDITIONAL_CONTEXT_DEFAULT_VALUE = "${pd}/positron-ai-actions/ai-context.md";
	
}
