package com.valtevik.positron.enterprise.options;

/**
 * Utility class for options.
 */
public class OptionsUtil {

  /**
   * Private constructor to avoid instantiation of util class.
   */
  private OptionsUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Parsed a option that contains a boolean value.
   * 
   * @param value The value of the option.
   * 
   * @return The boolean option.
   */
  public static boolean parseBooleanOption(String value) {
    String booleanValue = value;
    if ("on".equals(value)) {
      booleanValue = String.valueOf(Boolean.TRUE);
    } else if ("off".equals(value)) {
      booleanValue = String.valueOf(Boolean.FALSE);
    }
    return Boolean.parseBoolean(booleanValue);
  }

}
