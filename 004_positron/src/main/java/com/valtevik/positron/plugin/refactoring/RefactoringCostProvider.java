package com.valtevik.positron.plugin.refactoring;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.Locale;
import java.util.Optional;

/**
 * Class responsible for providing statistics related to refactoring, such as
 * the approximate number of credits that refactoring with the current settings
 * on opened files will cost. 
 */
public interface RefactoringCostProvider {
  
  public final static Translator TRANSLATOR = Translator.getInstance();
  
  /**
   * Strips trailing zeros and a then-bare decimal point, e.g. "1.50" becomes "1.5" and "2.00"
   * becomes "2".
   */
  public final static String ZEROES_REGEX = "\\.?0*$";
  
  /**
   * Provides the cost in credits of performing a refactoring action.
   * @param aiActionDetails The current action for which the cost is calculated
   * for.
   * @return The details of the cost of the refactoring for the given action
   */
  public RefactoringCost getRefactoringCostForAction(AIActionDetails aiActionDetails);

  /**
   * Formats the number of credits for refactoring, using K, M and B for Kilo,
   * Mega and Billion.
   * @param numberOptional The credits to be transformed into a string with the above format.
   * @return A user friendly string indicating the number of credits.
   */
  public static String formatNumber(Optional<Integer> numberOptional) {
    // An empty value yields the translated "undetermined" text instead of a number.
    if (numberOptional.isEmpty()) {
      // We cannot undertest which would be the refactoring cost with the
      // current key.
      return TRANSLATOR.getTranslation("Refactor_Undetermined");
    }
    int number = numberOptional.get();

    String formattedNumber;
    if (number < 1000) {
      formattedNumber = Integer.toString(number);
    } else if (number < 1000000) {
      // Two decimals, then trimmed. 1500 gives "1.50", then "1.5K". 999999 rounds to "1000.00",
      // giving "1000K".
      formattedNumber = String.format(Locale.ROOT, "%.2f", number / 1000.0).replaceAll(ZEROES_REGEX, "") + "K";
    } else if (number < 1000000000) {
      formattedNumber = String.format(Locale.ROOT, "%.2f", number / 1000000.0).replaceAll(ZEROES_REGEX, "") + "M";
    } else {
      formattedNumber = String.format(Locale.ROOT, "%.2f", number / 1000000000.0).replaceAll(ZEROES_REGEX, "") + "B";
    }
    return formattedNumber;
  }
}
