/*
 * Holds three hyphenated action strings for insert-after, replace and insert-before modes; the
 * constructor throws, so the class is never instantiated.
 */
package com.valtevik.positron.utilities.constants;

public class InsertModeConstants {
  
  public static final String ACTION_INSERT_AFTER = "insert-after";
  public static final String ACTION_REPLACE = "replace";
  public static final String ACTION_INSERT_BEFORE = "insert-before";
  
  private InsertModeConstants() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
