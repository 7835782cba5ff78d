package com.valtevik.positron.utilities;

import com.valtevik.positron.utilities.json.Engine;

/**
 * OpenAI related constants.
 */
public final class OpenAIConstants {
  
  /**
   * The average number of chars in a token.
   */
  static final int NUMBER_OF_CHARS_IN_TOKEN = 3;

  /**
   * Maximum number of input chars in a Prompt.
   */
  public static final int MAX_NUMBER_OF_INPUT_CHARS_IN_PROMPT = 6000;
  
  /**
   * Maximum number of tokens in a completion.
   */
  static final int MAX_NUMBER_OF_TOKENS_IN_COMPLETION = 1024;
  
  /**
   * The number of completion tokens used when no parameters are given.
   */
  static final int DEFAULT_TOKENS_FOR_COMPLETION = 64;

  /**
   * Maximum number of tokens for the combined prompt and completion.
   */
  static final int NUMBER_OF_TOKENS_IN_BOTH_PROMPT_AND_COMPLETION = 3024;
  
  /**
   * Private constructor to avoid instantiation. Methods are all static.
   */
  private OpenAIConstants() {
    // Always throws, so no instance can exist even through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Shared default engine built from the model name.
   */
  public static final Engine DEFAULT_ENGINE = new Engine("gpt-3.5-turbo");
}
