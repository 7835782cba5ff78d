package com.valtevik.positron.utilities;

import java.util.Objects;

/**
 * Groups the AI model utility operations.
 * 
 *
 */
public class AIModelUtils {

  /**
   * Checks if the current engine and the target engine class match.
   * 
   * @param currentEngine
   *  The current engine which is used for the chat session.
   * 
   * @param targetEngine
   *  The engine to compare with.
   *  
   * @return <code>true</code> if the <code>currentEngine</code> has the same model
   * family as the <code>targetEngine</code>.
   */
  public static boolean isTheSameEngineType(String currentEngine, String targetEngine) {
    // Only the current name is lower-cased; the target is compared as given, so it must already be
    // lower case. A null current name throws.
    currentEngine = currentEngine.toLowerCase();
    boolean toReturn = currentEngine.startsWith(targetEngine);
    if(toReturn && !Objects.equals(currentEngine, targetEngine)) {
      int engineNameLenght = currentEngine.length();
      int currentIndex = targetEngine.length();
      // A longer name that starts with the target keeps this index in range. Example: "gpt-4-0613"
      // matches "gpt-4", while "gpt-4o" does not.
      toReturn = Objects.equals(Character.valueOf('-'), Character.valueOf(currentEngine.charAt(currentIndex)));
      if(toReturn) {
        // Iterate through the digits.
        currentIndex += 1;
        // After the dash only digits and dashes may follow, so "gpt-4-turbo" is rejected and
        // "gpt-4-" passes.
        while(currentIndex < engineNameLenght && toReturn) {
          toReturn = Character.isDigit(currentEngine.charAt(currentIndex)) ||
              Objects.equals( Character.valueOf('-'), Character.valueOf(currentEngine.charAt(currentIndex)));
          currentIndex = currentIndex + 1;
        }
      }
    }
    
    return toReturn;
  }

  /**
   * @param engine The engine name.
   * @return <code>true</code> for the GPT-4 family ("gpt-4" and its dated versions).
   */
  public static boolean isGPT_4(String engine) {
    return isTheSameEngineType(engine, "gpt-4");
  }

  /**
   * @param engine The engine name.
   * @return <code>true</code> for the GPT-4o family ("gpt-4o" and its dated versions).
   */
  public static boolean isGPT_4o(String engine) {
    return isTheSameEngineType(engine, "gpt-4o");
  }

  /**
   * @param engine The engine name.
   * @return <code>true</code> for the GPT-4 Turbo family ("gpt-4-turbo" and its dated versions).
   */
  public static boolean isGPT_4_Turbo(String engine) {
    return isTheSameEngineType(engine, "gpt-4-turbo");
  }

  /**
   * @param engine The engine name.
   * @return <code>true</code> for the GPT-4o mini family ("gpt-4o-mini" and its dated versions).
   */
  public static boolean isGPT_4o_Mini(String engine) {
    return isTheSameEngineType(engine, "gpt-4o-mini");
  }

  /**
   * @param engine The engine name.
   * @return <code>true</code> for the GPT-3.5 Turbo family ("gpt-3.5-turbo" and its dated versions).
   */
  public static boolean isGPT_3_5(String engine) {
    return isTheSameEngineType(engine, "gpt-3.5-turbo");
  }
}
