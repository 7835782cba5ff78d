package com.valtevik.positron.core.actions;

/**
 * Define unique action IDs.
 * These IDs are used in multiple actions implementation.
 * 
 *
 */
public class OpenAIActionsConstants {
  
  /**
   * Utility class.
   */
  private OpenAIActionsConstants() {
    // Throwing here also stops instantiation through reflection, which a private constructor alone
    // does not prevent.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Create new DITA topic action id.
   */
  public static final String NEW_DITA_TOPIC_ACTION_ID = "action.new.topic";
  
  /**
   * Continue writing action id.
   */
  public static final String CONTINUE_WRITING_ACTION_ID = "action.continue.idea";
  
  /**
   * Translate to any lang action id.
   */
  public static final String TRANSLATE_TO_ANY_LANG_ACTION_ID = "action.translate.to.lang";
  
  /**
   *  Translate to ... languagae action id prefix.
   */
  public static final String TRANSLATE_ACTION_ID_PREFIX = "action.translate.to.";
}
