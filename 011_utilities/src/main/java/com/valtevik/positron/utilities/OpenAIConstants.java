package com.valtevik.positron.utilities;

import com.valtevik.positron.utilities.json.Engine;

/**
 * OpenAI API constants
 * 
 *
 */
public final class OpenAIConstants {
  /**
   * The maximum size of the input characters that will be sent to the OpenAI REST API.
   */
  public static final int MAX_NUMBER_OF_INPUT_CHARS_IN_PROMPT = 6000;
  /**
   * The number of chars in one token. This is a local convention. 
   * <p>
   * One English token is around 4 characters, but for XML the number of characters per token is different.
   * For some cases this number is smaller, so we set the number of chars to 3.5.
   */
  public static final float NUMBER_OF_CHARS_IN_TOKEN = 3.5f;

  /**
   * The default weight that computes the maximum number of tokens allowed depending on the engine used.
   */
  public static final float DEFAULT_MAX_TOKENS_WEIGHT_FOR_COMPLETION = 0.5f;

  /**
   * The GPT-3.5 Turbo model.
   */
  public static final String GPT_3_5_TURBO_MODEL_NAME = "gpt-3.5-turbo";
  /**
   * The DEFAULT_ENGINE id. It starts with "gpt-3.5-turbo", so it gets the 4096 token limit and can
   * be upgraded to the 16k model.
   */
  public static final String GPT_3_5_TURBO_0301_MODEL_NAME = "gpt-3.5-turbo-0301";
  
  /**
   * The default model to use if no engine is configured. 
   * The GPT-3.5 Turbo engine.
   */
  public static final Engine DEFAULT_ENGINE = new Engine(GPT_3_5_TURBO_0301_MODEL_NAME);
  
  /**
   * The model that gpt-3.5-turbo engines are upgraded to when the prompt does not fit.
   */
  public static final String GPT_3_5_TURBO_16K_MODEL_NAME = "gpt-3.5-turbo-16k";
  
  public static final String GPT_4_MODEL_NAME = "gpt-4";
  
  /**
   * The model gpt-4 engines are upgraded to. No bigger model exists here, so upgrading stops at
   * this one.
   */
  public static final String GPT_4_32K_MODEL_NAME = "gpt-4-32k";
  
  /**
   * Private constructor.
   */
  private OpenAIConstants() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

}
