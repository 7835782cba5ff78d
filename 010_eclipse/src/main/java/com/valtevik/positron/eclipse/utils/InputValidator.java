package com.valtevik.positron.eclipse.utils;

/**
 * Validator for input value.
 *
 */
public interface InputValidator {

  /**
   * Input validation method.
   * 
   * @param newText The text to validate.
   * 
   * @return A message if input is invalid, null if valid.
   */
  String isValid(String newText);

}
