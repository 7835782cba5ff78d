package com.valtevik.positron.utilities;

import com.valtevik.positron.utilities.exceptions.TokensLimitExcededException;
import com.valtevik.positron.utilities.json.Engine;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.Parameters;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities related to tokens.
 * 
 *
 */
public class TokensUtil {
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(TokensUtil.class.getName());

  /**
   * The maximum number of the prompt and completion tokens for OpenAI "gpt-4" model.
   */
  static final int CHAT_GPT_4_TOTAL_TOKENS = 8192;
  /**
   * The maximum number of the prompt and completion tokens for OpenAI "gpt-4-32k" model.
   */
  static final int CHAT_GPT_4_32K_TOTAL_TOKENS = 32768;
  /**
   * The maximum number of the prompt and completion tokens for OpenAI "gpt-3.5-turbo" model.
   */
  static final int CHAT_GPT_3_5_TOTAL_TOKENS = 4096;
  /**
   * The maximum number of the prompt and completion tokens for OpenAI "gpt-3.5-turbo-16k" model.
   */
  static final int CHAT_GPT_3_5_16K_TOTAL_TOKENS = 16384;
  /**
   * The maximum number of the prompt and completion tokens used for engines that are not otherwise known.
   */
  static final int MINIMUM_NO_OF_TOKENS = 2049;
  
  /**
   * Private constructor.
   */
  private TokensUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Check the total number of tokens defined by OpenAI.
   * 
   * @param messages The conversation so far.
   * @param engine The requested engine.
   * @param params The parameters that might check the limit.
   * 
   * @throws TokensLimitExcededException
   */
  static void checkLimit(List<Message> messages, Engine engine, Parameters params) 
      throws TokensLimitExcededException {
    
    StringBuilder textToCheck = new StringBuilder();
    // Contents are concatenated with no separators. Roles and any per-message overhead are not
    // counted.
    messages.stream().forEach(m -> textToCheck.append(m.getContent()));
    
    // The response reserve is computed for the engine being checked. After an upgrade to
    // gpt-3.5-turbo-16k the default reserve grows to 8192, leaving 8192 tokens for the prompt.
    int maxOutputTokens = computeMaxTokens(params, engine.getId());
    checkTotalNumberOfTokens(textToCheck.toString(), engine, maxOutputTokens);
  }
  
  /**
   * Check the total number of tokens.
   * 
   * @param prefix The prefix (the prompt).
   * @param engine The engine to use for prediction.
   * @param maxTokensForAIAnswer The maximum allowed tokens in the AI answer.
   * @throws TokensLimitExcededException 
   */
  static void checkTotalNumberOfTokens(String prefix, Engine engine, int maxTokensForAIAnswer) throws TokensLimitExcededException {
    int prefixTokens = getAproximateNumberOfTokens(prefix);

    // The total number of tokens will be the prompt plus the maximum allowed tokens in AI response.
    final int totalTokens = prefixTokens + maxTokensForAIAnswer;
    
    final int max = getMaxTotalTokensForEngine(engine.getId());
    // A total equal to the limit passes. For gpt-3.5-turbo, 2000 prompt tokens plus the default
    // 2048 gives 4048, which is under 4096.
    if (totalTokens > max) {
      throw new TokensLimitExcededException(max, maxTokensForAIAnswer, prefixTokens);
    }
  }
  
  
  /**
   * At computing the max tokens in the response depending on:
   * <li>the max_output_tokens field present in the parameters.</li>
   * <li>the max_output_weight field present in the parameters.</li>
   * <li>fallback on a default value: 0.5 from the total allowed for each model.</li>
   * 
   * @param parameters The input parameters.
   * @param engine The engine identifier.
   * 
   * @return The numbers of allowed tokens in the response.
   */
  public static int computeMaxTokens(
      Parameters parameters,
      String engine) {
    
    int toRet;
    
    if(parameters != null) {
      int maxTokens = parameters.getMaxTokens();
      float maxTokensWeight = parameters.getMaxTokensWeight();
      
      // A positive explicit max token count wins over any weight.
      if(maxTokens > 0) {
        toRet = maxTokens;
      } else {
        // The weight must lie strictly between 0 and 1. For example, 0.25 on gpt-4 gives
        // round(0.25 * 8192) = 2048. A weight of 0 or 1 or more logs an error and uses the
        // default.
        if(maxTokensWeight > 0 && maxTokensWeight < 1) {
          // Compute a percent of the initial max tokens.
          toRet = Math.round(maxTokensWeight * getMaxTotalTokensForEngine(engine));
        } else {
          // Not valid weight, so we use the default token weight.
          logger.error("Invalid max_output_weight: " + maxTokensWeight + ". Using the default value: " + OpenAIConstants.DEFAULT_MAX_TOKENS_WEIGHT_FOR_COMPLETION);
          toRet = getDefaultMaxTokens(engine);
        }
      }
      
    } else {
      toRet = getDefaultMaxTokens(engine);
    }
    
    return toRet;
  }
  
  /**
   * Compute the default max number of tokens for the response.
   * 
   * @param engineID The engine identifier
   * 
   * @return    Return the default max number of tokens for the response.
   */
  public static int getDefaultMaxTokens(String engineID) {
    // Half the engine total: 2048 for gpt-3.5-turbo, 4096 for gpt-4, 1025 for unknown ids (1024.5
    // rounded up).
    return  Math.round(OpenAIConstants.DEFAULT_MAX_TOKENS_WEIGHT_FOR_COMPLETION * getMaxTotalTokensForEngine(engineID));
  }
  
  
  /**
   * Gets the max total number of tokens for some OpenAI engine identifier.
   * 
   * @param engineID Engine identifier.
   * 
   * @return the max total number of tokens for the given engine.
   */
  public static int getMaxTotalTokensForEngine(String engineID) {
    int max = MINIMUM_NO_OF_TOKENS;
    // The longer prefixes must be tested first, since "gpt-3.5-turbo" also matches
    // "gpt-3.5-turbo-16k" and "gpt-4" matches "gpt-4-32k". Any other id falls back to 2049.
    if(engineID.startsWith("gpt-3.5-turbo")) {
      if (engineID.startsWith("gpt-3.5-turbo-16k")) {
        max = CHAT_GPT_3_5_16K_TOTAL_TOKENS;
      } else {
        max = CHAT_GPT_3_5_TOTAL_TOKENS;
      }
    } else if (engineID.startsWith("gpt-4")) {
      if (engineID.startsWith("gpt-4-32k")) {
        max = CHAT_GPT_4_32K_TOTAL_TOKENS;
      } else {
        max = CHAT_GPT_4_TOTAL_TOKENS;
      }
    }
    return max;
  }
  
  /**
   * Gets a bigger model for the given engineID only if the existent model is not the biggest.
   * 
   * @param engineID The identifier given by the user.
   * 
   * @return The most suitable model that might handle a bigger amount of tokens.
   */
  public static Engine getBiggerMaxTokensModel(String engineID) {
    Engine toRet = null;
    // Returns null when the id is unknown or already the biggest of its family, which ends the
    // upgrade attempt. For example, "gpt-3.5-turbo-0301" maps to "gpt-3.5-turbo-16k".
    if(engineID.startsWith(OpenAIConstants.GPT_3_5_TURBO_MODEL_NAME) 
        && !engineID.startsWith("gpt-3.5-turbo-16k")) {
      toRet = new Engine(OpenAIConstants.GPT_3_5_TURBO_16K_MODEL_NAME);
    } else if(engineID.startsWith(OpenAIConstants.GPT_4_MODEL_NAME) 
        && !engineID.startsWith(OpenAIConstants.GPT_4_32K_MODEL_NAME)) {
      toRet = new Engine(OpenAIConstants.GPT_4_32K_MODEL_NAME);
    }
    
    return toRet;
  }
  
  /**
   * Approximate the number of tokens. 
   * 
   * For some cases like XML with short tags, one token is around 3.5 characters.
   * <p> 
   * Another convention could be that one English token is around 4 characters. 
   * 
   * @param str The string for which we want to get the number of tokens.
   * 
   * @return The number of aproximated number of tokens.
   */
  private static int getAproximateNumberOfTokens(String str) {
    // The division is truncated toward zero: 7000 chars give 2000 tokens, and 10 chars give 2, not
    // 2.86.
    return (int) (str.length() / OpenAIConstants.NUMBER_OF_CHARS_IN_TOKEN);
  }
}
