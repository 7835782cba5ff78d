package com.valtevik.positron.utilities;

import com.valtevik.positron.utilities.json.Engine;

public final class AIProviderConstants {
  /**
   * Throws even when reached by reflection, so no instance can exist.
   */
  private AIProviderConstants() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  /**
   * Max number of input characters that a prompt might contain.
   */
  public static final int MAX_NUMBER_OF_INPUT_CHARS_IN_PROMPT = 6_000;
  /**
   * The constant needed in order to compute the number of tokens in prompt.
   */
  public static final float NUMBER_OF_CHARS_IN_TOKEN = 4;
  /**
   * The default value for this configuration parameter.
   */
  public static final float DEFAULT_MAX_TOKENS_WEIGHT_FOR_COMPLETION = 0.5f;
  
  public static final String GPT_4_1_MODEL_NAME = "gpt-4.1";
  public static final String GPT_4_1_MINI_MODEL_NAME = "gpt-4.1-mini";
  public static final String GPT_4_1_NANO_MODEL_NAME = "gpt-4.1-nano";
  public static final String GPT_4_MODEL_NAME = "gpt-4";
  
  /**
   * These names start with 'o' and digits, so AIRequestUtil treats them as reasoning models and
   * strips temperature and max tokens.
   */
  public static final String O1_MODEL_NAME = "o1";  
  public static final String O3_MODEL_NAME = "o3";  
  public static final String O3_MINI_MODEL_NAME = "o3-mini";
  public static final String O4_MINI_MODEL_NAME = "o4-mini";
  public static final String GPT_4_TURBO_MODEL_NAME = "gpt-4-turbo";
  public static final String GPT_4o_MODEL_NAME = "gpt-4o";
  public static final String GPT_4o_MINI_MODEL_NAME = "gpt-4o-mini";
  public static final String GPT_41_2025_04_14_NAME = "gpt-4.1-2025-04-14";

  /**
   * Engine used by AIRequestUtil.getEngineToUse when no parameters are given. It names a fixed
   * gpt-4.1 snapshot rather than the plain alias.
   */
  public static final Engine DEFAULT_ENGINE = new Engine(GPT_41_2025_04_14_NAME);
  
  /**
   * Default engine model parameter name
   */
  public static final String DEFAULT_ENGINE_MODEL_PARAM_NAME = "default.engine.model";

  /**
   * Imposed model parameter name
   */
  public static final String IMPOSED_ENGINE_MODEL_PARAM_NAME = "imposed.engine.model";
  
  public static final String STREAMING_MODERATION_INAPPROPRIATE_STOP_REASON = "moderationFlagged";
  public static final String STREAMING_CONTENT_FILTER_STOP_REASON = "content_filter";
  /**
   * Finish reasons a streamed completion may end with. "length" means the output stopped at the
   * token limit.
   */
  public static final String STREAMING_LENGHT_STOP_REASON = "length";
  public static final String STREAMING_STOP_REASON = "stop";
}
