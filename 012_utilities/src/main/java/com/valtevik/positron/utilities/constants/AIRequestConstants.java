/*
 * Holds string constants named after fields of an AI request, such as model, prompt, messages and
 * max_tokens, for shared use through static access.
 */
package com.valtevik.positron.utilities.constants;

public class AIRequestConstants {
  
  private AIRequestConstants() {
    // Throwing here makes even reflective construction fail, so the class only ever serves its
    // static fields.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  public static final String ENGINE = "engine";

  public static final String STOP = "stop";

  public static final String N = "n";

  public static final String MAX_TOKENS = "max_tokens";

  public static final String PROMPT = "prompt";
  
  public static final String MESSAGES = "messages";

  public static final String USER = "user";
  
  public static final String MODEL = "model";
  
  public static final String INPUT = "input";
}
