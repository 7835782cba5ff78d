package com.valtevik.positron.utilities.credits;

import com.valtevik.positron.utilities.AIModelUtils;
import com.valtevik.positron.utilities.exceptions.InvalidParamException;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts AI model tokens to Oxygen credits, using a weight for each model.
 */
public class CreditsConverter {

  static final float GPT_4_OUTPUT_DEFAULT_WEIGHT = 30;
  static final float GPT_4_INPUT_DEFAULT_WEIGHT = 15;

  static final float GPT_4_TURBO_OUTPUT_DEFAULT_WEIGHT = 15;
  static final float GPT_4_TURBO_INPUT_DEFAULT_WEIGHT = 5;

  static final float GPT_4o_MINI_OUTPUT_DEFAULT_WEIGHT = 0.3f;
  static final float GPT_4o_MINI_INPUT_DEFAULT_WEIGHT = 0.15f;

  static final float GPT_3_5_TURBO_OUTPUT_DEFAULT_WEIGHT = 1;
  static final float GPT_3_5_TURBO_INPUT_DEFAULT_WEIGHT = 0.5f;

  static final float GPT_3_5_TURBO_OUTPUT_0125_WEIGHT = 0.75f;
  static final float GPT_3_5_TURBO_INPUT_0125_WEIGHT = 0.25f;

  static final float GPT_4o_OUTPUT_2024_11_20_WEIGHT = 5f;
  static final float GPT_4o_INPUT_2024_11_20_WEIGHT = 1.25f;

  static final float GPT_4O_OUTPUT_2024_05_13_WEIGHT = 7.5f;
  static final float GPT_4O_INPUT_2024_05_13_WEIGHT = 2.5f;

  /**
   * Plain "gpt-4o" shares the 2024-11-20 weights, so changing those constants also changes the
   * gpt-4o family default.
   */
  static final float GPT_4O_OUTPUT_DEFAULT_WEIGHT = GPT_4o_OUTPUT_2024_11_20_WEIGHT;
  static final float GPT_4O_INPUT_DEFAULT_WEIGHT = GPT_4o_INPUT_2024_11_20_WEIGHT;

  /**
   * Keys are full engine names and must match exactly. Any other name falls back to its family
   * default.
   */
  static final Map<String, Float> INPUT_TOKENS_WEIGHT_MAP = new HashMap<>();
  static {
    INPUT_TOKENS_WEIGHT_MAP.put("gpt-3.5-turbo", GPT_3_5_TURBO_INPUT_DEFAULT_WEIGHT);
    INPUT_TOKENS_WEIGHT_MAP.put("gpt-3.5-turbo-0125", GPT_3_5_TURBO_INPUT_0125_WEIGHT);
    INPUT_TOKENS_WEIGHT_MAP.put("gpt-4o", GPT_4O_INPUT_DEFAULT_WEIGHT);
    INPUT_TOKENS_WEIGHT_MAP.put("gpt-4o-2024-05-13", GPT_4O_INPUT_2024_05_13_WEIGHT);
    INPUT_TOKENS_WEIGHT_MAP.put("gpt-4o-2024-11-20", GPT_4o_INPUT_2024_11_20_WEIGHT);
    INPUT_TOKENS_WEIGHT_MAP.put("gpt-4o-mini", GPT_4o_MINI_INPUT_DEFAULT_WEIGHT);
    INPUT_TOKENS_WEIGHT_MAP.put("gpt-4-turbo", GPT_4_TURBO_INPUT_DEFAULT_WEIGHT);
    INPUT_TOKENS_WEIGHT_MAP.put("gpt-4", GPT_4_INPUT_DEFAULT_WEIGHT);
  }
  
  static final Map<String, Float> OUTPUT_TOKENS_WEIGHT_MAP = new HashMap<>();
  static {
    OUTPUT_TOKENS_WEIGHT_MAP.put("gpt-3.5-turbo", GPT_3_5_TURBO_OUTPUT_DEFAULT_WEIGHT);
    OUTPUT_TOKENS_WEIGHT_MAP.put("gpt-3.5-turbo-0125", GPT_3_5_TURBO_OUTPUT_0125_WEIGHT);
    OUTPUT_TOKENS_WEIGHT_MAP.put("gpt-4o", GPT_4O_OUTPUT_DEFAULT_WEIGHT);
    OUTPUT_TOKENS_WEIGHT_MAP.put("gpt-4o-2024-05-13", GPT_4O_OUTPUT_2024_05_13_WEIGHT);
    OUTPUT_TOKENS_WEIGHT_MAP.put("gpt-4o-2024-11-20", GPT_4o_OUTPUT_2024_11_20_WEIGHT);
    OUTPUT_TOKENS_WEIGHT_MAP.put("gpt-4o-mini", GPT_4o_MINI_OUTPUT_DEFAULT_WEIGHT);
    OUTPUT_TOKENS_WEIGHT_MAP.put("gpt-4-turbo", GPT_4_TURBO_OUTPUT_DEFAULT_WEIGHT);
    OUTPUT_TOKENS_WEIGHT_MAP.put("gpt-4", GPT_4_OUTPUT_DEFAULT_WEIGHT);
  }

  /**
   * Get no of Oxygen credits corresponding to the given no of tokens and engine.
   * 
   * @param noOfTokens - the no of tokens.
   * @param engine - the AI engine.
   * @param areInputTokens - <code>true</code> if the given tokens are input tokens.
   * 
   * @return the no of Oxygen credits corresponding to the given no of tokens.
   * @throws InvalidParamException when the engine is not supported.
   */
  public int getNoOfCredits(int noOfTokens, String engine, boolean areInputTokens) throws InvalidParamException {
    float noOfCredits = noOfTokens;
    float defaultModelWeight;
    // The first matching check sets the default, so reordering these branches changes the result
    // for any name that more than one check accepts.
    if(AIModelUtils.isGPT_4(engine)) {
      defaultModelWeight = areInputTokens ? GPT_4_INPUT_DEFAULT_WEIGHT : GPT_4_OUTPUT_DEFAULT_WEIGHT;
    } else if(AIModelUtils.isGPT_4o(engine)) {
      defaultModelWeight = areInputTokens ? GPT_4O_INPUT_DEFAULT_WEIGHT : GPT_4O_OUTPUT_DEFAULT_WEIGHT;
    } else if(AIModelUtils.isGPT_4_Turbo(engine)) {
      defaultModelWeight = areInputTokens ? GPT_4_TURBO_INPUT_DEFAULT_WEIGHT : GPT_4_TURBO_OUTPUT_DEFAULT_WEIGHT;
    } else if(AIModelUtils.isGPT_4o_Mini(engine)) {
      defaultModelWeight = areInputTokens ? GPT_4o_MINI_INPUT_DEFAULT_WEIGHT : GPT_4o_MINI_OUTPUT_DEFAULT_WEIGHT;
    } else if (AIModelUtils.isGPT_3_5(engine)) {
      defaultModelWeight = areInputTokens ? GPT_3_5_TURBO_INPUT_DEFAULT_WEIGHT : GPT_3_5_TURBO_OUTPUT_DEFAULT_WEIGHT;
    } else {
      // A name listed in the weight maps still ends up here if no family check accepts it.
      throw new InvalidParamException("The engine is not supported.");
    }
    // The exact model name's weight from the maps overrides the family default. For example, 1000
    // input tokens of "gpt-4o-2024-05-13" give 1000 * 2.5 = 2500 credits, while an unlisted dated
    // gpt-4o name gives 1000 * 1.25 = 1250.
    noOfCredits *= getModelWeight(engine, areInputTokens, defaultModelWeight);
    // Rounds half up, so small counts can cost nothing. For example, 3 gpt-4o-mini input tokens
    // give 3 * 0.15 = 0.45, which rounds to 0 credits.
    return Math.round(noOfCredits);
  }

  /**
   * Retrieve the right weight corresponding to the given model.
   * 
   * @param engine - the model to find the weight for.
   * @param areInputTokens - <code>true</code> if tokens are input tokens.
   * @param defaultValue - the weight used when the model has no specific weight.
   * 
   * @return the model weight.
   */
  private float getModelWeight(String engine, boolean areInputTokens, float defaultValue) {
    // The default is kept when the engine name has no entry in the map for this token direction.
    float modelWeight = defaultValue;
    if(areInputTokens) {
      if(INPUT_TOKENS_WEIGHT_MAP.containsKey(engine)) {
        modelWeight = INPUT_TOKENS_WEIGHT_MAP.get(engine);
      }
    } else if(OUTPUT_TOKENS_WEIGHT_MAP.containsKey(engine)) {
      modelWeight = OUTPUT_TOKENS_WEIGHT_MAP.get(engine);
    }
    return modelWeight;
  }
}
