package com.valtevik.positron.plugin.refactoring;

import java.util.Objects;

public class CreditsConverterServerSide {

  public static final int GPT_3_5_4K_WEIGHT = 1;
  public static final int GPT_3_5_16K_WEIGHT = 2;
  public static final int GPT_4_8K_WEIGHT  = 30;
  public static final int GPT_4_32K_WEIGHT  = 60;
  public static final int GPT_4_TURBO_PREVIEW_WEIGHT = 15;
  
  /**
   * Convert the number of tokens to credits for our back-end.
   * 
   * @param noOfTokens The cumulated number of tokens.
   * @param engine The used engine.
   * 
   * @return The number of credits corresponding to the number of tokens.
   * 
   * @throws Exception When the engine is not supported.
   */
  public int getNoOfCredits(int noOfTokens, String engine) throws Exception {
    // Used to avoid case sensitive.
    engine = engine.toLowerCase();

    // The product is int arithmetic. For example, 1000 tokens on "GPT-4-0613" give 1000 * 30 =
    // 30000 credits. Products beyond Integer.MAX_VALUE wrap around.
    int noOfCredits = noOfTokens;

    // Order matters only for exact names. "gpt-3.5-turbo-16k" fails the 4K check because "16k" is
    // not all digits. Likewise "gpt-4-32k" and "gpt-4-turbo-preview" fail the "gpt-4" check.
    if (isGPT_3_5_4K(engine)) {
      noOfCredits *= GPT_3_5_4K_WEIGHT;
    } else if (isGPT_3_5_16K(engine)) {
      noOfCredits *= GPT_3_5_16K_WEIGHT;
    } else if (isGPT_4_8K(engine)) {
      noOfCredits *= GPT_4_8K_WEIGHT;
    } else if (isGPT_4_32K(engine)) {
      noOfCredits *= GPT_4_32K_WEIGHT;
    } else if (isGPT_4_TurboPreview(engine)) {
      noOfCredits *= GPT_4_TURBO_PREVIEW_WEIGHT;
    } else {
      // Any name that none of the checks accept ends here, including an empty string.
      throw new Exception("The engine is not supported.");
    }

    return noOfCredits;
  }
  
  /**
   * <p><b>Description:</b> checks if the received engine name string matches the target one.</p>
   * 
   * @param currentEngine The current engine that is checked.
   * @param targetEngine The target engine that is verified.
   * 
   * @return <code>true</code> if the engine name is the same.
   */
  private boolean isSameEngine(String currentEngine, String targetEngine) {
    // The user can choose a custom engine like "gpt-4-0613" or just "gpt-4".
    // Also, the built-in engine "gpt-3.5-turbo" when it is updated will change its name
    // to "gpt-3.5-turbo-0613", but we still want to manage it as the generic "gpt-3.5-turbo".
    
    // Check if the engine name starts with our target string.
    boolean toReturn = currentEngine.startsWith(targetEngine);
    // Accepted forms are the exact target, or the target followed by '-' and then only digits.
    if (toReturn && !Objects.equals(currentEngine, targetEngine)) {
      // The engine name does not match exactly with our target, it is alright in case it is in the form
      // of "gpt-4-0613", but not in case of "gpt-4o" or others.
      int engineNameLenght = currentEngine.length();
      // This index is always within bounds. The name starts with the target and differs from it,
      // so it is longer.
      int currentIndex = targetEngine.length();
      
      // The character of the engine string must be a '-'.
      toReturn = Objects.equals('-', Character.valueOf(currentEngine.charAt(currentIndex)));
      
      // All the subsequent characters have to be digits.
      if (toReturn) {
        // The loop starts after the '-'. A name ending right after the '-' (for example "gpt-4-")
        // still matches.
        for (++currentIndex; currentIndex < engineNameLenght && toReturn; ++currentIndex) {
          toReturn = Character.isDigit(currentEngine.charAt(currentIndex));
        }
      }
    }
    
    return toReturn;
  }

  /**
   * <p><b>Description:</b> checks if the engine is the gpt-3.5 with 4K context window.</p>
   * 
   * @param currentEngine The current engine that is checked.
   * 
   * @return <code>true</code> if it is gpt-3.5 with 4K.
   */
  private boolean isGPT_3_5_4K(String currentEngine) {
    // This also accepts dated names such as "gpt-3.5-turbo-0613". It rejects "gpt-3.5-turbo-16k".
    return isSameEngine(currentEngine, "gpt-3.5-turbo");
  }

  /**
   * <p><b>Description:</b> checks if the engine is the gpt-3.5 with 16K context window.</p>
   * 
   * @param currentEngine The current engine that is checked.
   * 
   * @return <code>true</code> if it is gpt-3.5 with 16K.
   */
  private boolean isGPT_3_5_16K(String currentEngine) {
    return isSameEngine(currentEngine, "gpt-3.5-turbo-16k");
  }

  /**
   * <p><b>Description:</b> checks if the engine is the gpt-4 with 8K context window.</p>
   * 
   * @param currentEngine The current engine that is checked.
   * 
   * @return <code>true</code> if it is gpt-4 with 8K.
   */
  private boolean isGPT_4_8K(String currentEngine) {
    // This also accepts "gpt-4-0613". It rejects "gpt-4o", "gpt-4-32k" and "gpt-4-turbo-preview".
    return isSameEngine(currentEngine, "gpt-4");
  }

  /**
   * <p><b>Description:</b> checks if the engine is the gpt-4 with 32K context window.</p>
   * 
   * @param currentEngine The current engine that is checked.
   * 
   * @return <code>true</code> if it is gpt-4 with 32K.
   */
  private boolean isGPT_4_32K(String currentEngine) {
    return isSameEngine(currentEngine, "gpt-4-32k");
  }

  /**
   * <p><b>Description:</b> checks if the engine is the gpt-4 turbo preview.</p>
   * 
   * @param currentEngine The current engine that is checked.
   * 
   * @return <code>true</code> if it is gpt-4 turbo preview.
   */
  private boolean isGPT_4_TurboPreview(String currentEngine) {
    return isSameEngine(currentEngine, "gpt-4-turbo-preview");
  }
}
