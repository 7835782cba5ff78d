package com.valtevik.positron.utilities;

import com.valtevik.positron.utilities.json.Engine;

/**
 * Constants used to communicate with OpenAI.
 *
 */
public final class OpenAIConstants {
  
  /**
   * Default GPT engine
   */
  public static final Engine DEFAULT_ENGINE = new Engine("gpt-3.5-turbo-0613");

  /**
   * The maximum number of characters that the input prompt can contain.
   */
  public static final int MAX_NUMBER_OF_INPUT_CHARS_IN_PROMPT = 6000;
  
  /**
   * An approximate number of characters in a GPT token.
   */
  public static final float NUMBER_OF_CHARS_IN_TOKEN = 3.5F;
  
  /**
   * The default maximum tokens weight to be reserved for completion.<br/>
   * {@code 0.5f} means that half of the token limit amount should be reserved for completion.
   */
  public static final float DEFAULT_MAX_TOKENS_WEIGHT_FOR_COMPLETION = 0.5f;

  /**
   * Name of the GPT-3.5-turbo model.
   */
  public static final String GPT_3_5_TURBO_MODEL_NAME = "gpt-3.5-turbo";
  
  /**
   * Name of the GPT-3.5-turbo-0613 model.
   */
  public static final String GPT_3_5_TURBO_0613_MODEL_NAME = "gpt-3.5-turbo-0613";

  /**
   * Name of the GPT-3.5-turbo-16k model.
   */
  public static final String GPT_3_5_TURBO_16K_MODEL_NAME = "gpt-3.5-turbo-16k";
  
  /**
   * Name of the GPT-4 model.
   */
  public static final String GPT_4_MODEL_NAME = "gpt-4";
  
  /**
   * Name of the GPT-4-32k model.
   */
  public static final String GPT_4_32K_MODEL_NAME = "gpt-4-32k";
  
  /**
   * Name of the GPT-4-1106-preview model.
   */
  public static final String GPT_4_1106_PREVIEW_MODEL_NAME = "gpt-4-1106-preview";
  
  /**
   * Name of the parameter used to set the default AI model.
   */
  public static final String DEFAULT_ENGINE_MODEL_PARAM_NAME = "default.engine.model";
  
  /**
   * Constructor.
   */
  private OpenAIConstants() {
    // The private constructor already blocks instantiation from other classes. Throwing here also
    // stops an instance being made from inside this class, or through reflection after
    // setAccessible, so this class only ever serves as a holder of static constants. The exception
    // is unchecked, so no throws clause is needed.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

}
