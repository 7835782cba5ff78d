package com.valtevik.positron.utilities.functions.parameters;

import java.util.Set;

/**
 * Utility helper for parsing string values into boolean flags.
 */
public class BooleanParsingUtil {
  
  /**
   * Set containing typical string representations of true values.
   * Comparison is case-insensitive after trimming whitespace.
   */
  private static final Set<String> TRUE_VALUES = Set.of("true", "yes", "on", "1");
  
  /**
   * Checks if the provided value is non-null and contains visible characters.
   *
   * @param value The string value to validate.
   * @return <code>true</code> if the value is not null and not empty; <code>false</code> otherwise.
   */
  private static boolean isValidValue(String value) {
    // Null is checked first, so trim is never called on null. Whitespace-only input counts as
    // blank.
    return value != null && !value.trim().isEmpty();
  }
  
  /**
   * Parses the given string to determine if it represents a "true" boolean value.
   * <p>
   * The evaluation is case-insensitive and trims surrounding whitespace.
   * The following values are considered true:
   * {@link #TRUE_VALUES}.
   * </p>
   *
   * @param value The string to parse. Can be null.
   * @return <code>true</code> if the value represents true; 
   *         <code>false</code> if the value is null, empty, whitespace,
   *         or represents any other value.
   */
  public static boolean parse(String value) {
    // The value is trimmed and lower-cased before the lookup. So " YES " and "On" are true, while
    // "y", "2" and "false" are false.
    return isValidValue(value) && TRUE_VALUES.contains(value.trim().toLowerCase());
  }
  
  /**
   * Parses the given string to determine its boolean value, providing a fallback default.
   * <p>
   * Unlike {@link #parse(String)}, this method returns the <code>defaultValue</code> 
   * if the input string is null, empty, or whitespace only, rather than strictly returning false.
   * </p>
   *
   * @param value        The string to parse. Can be null.
   * @param defaultValue The value to return if the input string is 
   *                     {@link #isValidValue(String) invalid} (null, empty, or whitespace).
   * @return If the string is valid: <code>true</code> only if it matches 
   *         {@link #TRUE_VALUES}; <code>false</code> otherwise. 
   *         If the string is invalid: returns <code>defaultValue</code>.
   */
  public static boolean parse(String value, boolean defaultValue) {
    // Only blank input falls back to the default. Any other text goes through parse, so
    // parse("nope", true) returns false.
    return isValidValue(value) ? parse(value) : defaultValue;
  }
}
