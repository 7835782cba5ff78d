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

}
