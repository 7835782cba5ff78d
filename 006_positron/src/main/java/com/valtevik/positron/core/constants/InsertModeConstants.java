package com.valtevik.positron.core.constants;

/**
 * Insert modes constants.
 *
 */
public class InsertModeConstants {
  
  /**
   * <p>
   * <b>Values:</b> <code>insert-after, insert-before, replace</code>
   * </p>
   * The action determine how the generated code should be added after the
   * selected element is inserted. The value can be one of: • replace: replace
   * the match with the generated code
   * • insert-before: insert the generated code before the match
   * • insert-after: insert the generated code after the match
   * 
   */
  
  /**
   * Insert after a matching node.
   */
  public static final String ACTION_INSERT_AFTER = "insert-after";
  /**
   * Insert before a matching node.
   */
  public static final String ACTION_INSERT_BEFORE = "insert-before";
  /**
   * Replace a matching node.
   */
  public static final String ACTION_REPLACE = "replace";

  /**
   * Private constructor.
   */
  private InsertModeConstants() {
    super();
    // Throwing here, and not only hiding the constructor, also blocks instantiation through
    // reflection. The class only holds the action strings matched in the insertion strategy
    // switch.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
