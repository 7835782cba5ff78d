package com.valtevik.positron.utilities.credits;

import com.valtevik.positron.utilities.exceptions.InvalidParamException;
import com.valtevik.positron.utilities.models.ModelDTO;
import com.valtevik.positron.utilities.models.ModelLoader;

/**
 * Utility class used for converting no of tokens to no of credits
 * 
 */
public class CreditsConverterUtil {

  /**
   * The approximate number of tokens per word in English. <br/>
   * One word represents on average 1.3 tokens.
   */
  public static final float APPROX_TOKENS_PER_WORD_ENGLISH = 1.3f;

  /**
   * Private constructor
   */
  private CreditsConverterUtil() {
    // empty
  }

  /**
   * 
   * @param noOfTokens      The number of tokens to get a price for.
   * @param engine          The GPT engine for which to compute the price.
   * @param areInputTokens  <code>true</code> if the number of tokens represents number of input tokens
   * @return                The credit price.
   */
  public static final int getNoOfCredits(int noOfTokens, String engine, boolean areInputTokens) throws InvalidParamException{
    /*
     * The number of credits that the given engine needs for one token (input token or output token).
     */
    float modelWeight = getModelWeight(engine, areInputTokens);
    
    // The weight may be fractional, so the product is taken in float. For example, 1000 tokens at
    // weight 0.5 gives 500.0 credits.
    float noOfCredits = noOfTokens * modelWeight;
    // Math.round rounds half up, so 3 tokens at weight 0.5 (1.5 credits) cost 2 credits.
    return Math.round(noOfCredits);
  }

  /**
   * 
   * @param engine
   * @param areInputTokens  <code>true</code> if the number of tokens represents number of input tokens
   * @return The number of credits that the given AI model needs for one token (input or output token result depends on the areInputTokens parameter).
   * @throws InvalidParamException  if the engine is not supported
   */
  private static float getModelWeight(String engine, boolean areInputTokens) throws InvalidParamException {
    ModelLoader modelLoader = ModelLoader.getInstance();
    // A null result means no known model matches the engine name. It is reported as an invalid
    // parameter rather than returning a weight.
    ModelDTO modelDTOWithoutSnapshot = modelLoader.getBestMatchingModelDTO(engine);
    if (modelDTOWithoutSnapshot == null) {
      throw new InvalidParamException("The model \"" + engine + "\" is not supported. Please use another model.");
    }
      
    return areInputTokens ? modelDTOWithoutSnapshot.getInputWeight() : modelDTOWithoutSnapshot.getOutputWeight();
  }
  
  /**
   * Returns a rough estimation of how many credits an English word needs for a model.<br/>
   * The input weight and the output weight are not taken into account because they are grouped together in the same subscription credit weight. 
   * @return  the approximate number of credits that are needed for an English word
   */
  public static final float getApproximateCreditsPerWord(float creditsPerTokenWeight) {
    // For example, a weight of 0.5 gives 1.3 * 0.5 = 0.65 credits per word.
    float rawCredits = APPROX_TOKENS_PER_WORD_ENGLISH * creditsPerTokenWeight;
    
    // Values between 0 and 1 keep two decimals and never drop below 0.01, so 0.004 becomes 0.01.
    // Values of 1 or more are floored, so 2.6 becomes 2.
    if (rawCredits > 0 && rawCredits < 1) {
      // rounding credits, with up to 2 decimals, after the decimal point. The resulted credits can't be less than 0.01
      return Math.max(0.01f, Math.round(rawCredits * 100.0) / 100.0f);
    } else if (rawCredits >= 1) {
      // rounding the number of credits (to the nearest integer value which is less than or equal to its argument )
      return (float) Math.floor(rawCredits);
    }
    // This is reached for a zero, negative or NaN product, because NaN fails both comparisons.
    return 0;
  }
  
}
