package com.valtevik.positron.plugin.openai;

/**
 * The estimate of the chars of the prefix extracted as the prompt for the OpenAI
 * API.
 */
public class OpenAIPrefixExtractorConstants {

	/**
	 * The estimate number of chars in a token.
	 */
	public static final int NUMBER_OF_CHARS_IN_TOKEN = 3;

	/**
	 * The maximum number of tokens in the prompt.
	 */
	public static final int MAX_NUMBER_OF_TOKENS_IN_PROMPT = 1500;

	/**
	 * Private constructor.
	 */
	private OpenAIPrefixExtractorConstants() {
		// Just a constants definition class.
	}
}
