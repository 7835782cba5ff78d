package com.valtevik.positron.plugin.openai;

/**
 * Constant values used by the OpenAI.
 */
public final class OpenAIConstants {

  /**
   * The estimate number of chars in a token.
   */
  public static final int NUMBER_OF_CHARS_IN_TOKEN = 3;

  /**
   * The maximum number of chars in the request.
   */
  public static final int MAX_NUMBER_OF_INPUT_CHARS_IN_PROMPT = 10_000;

  /**
   * The maximum number of tokens in the AI response.
   */
  public static final int MAX_NUMBER_OF_TOKENS_IN_COMPLETION = 1024;

  /**
   * The estimate of the number of tokens in both the request and the completion.
   */
  public static final int NUMBER_OF_TOKENS_IN_BOTH_PROMPT_AND_COMPLETION 
      = MAX_NUMBER_OF_INPUT_CHARS_IN_PROMPT / NUMBER_OF_CHARS_IN_TOKEN
        + MAX_NUMBER_OF_TOKENS_IN_COMPLETION;

  /**
   * Constructor.
   */
  private OpenAIConstants() {
    // Throwing, rather than having an empty body, also stops instantiation through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

}
