package com.valtevik.positron.core.positron.actions;

/**
 * This class contains static final variables with common non-i18n strings 
 */
public class OpenAIActionsConstants {

  /**
   * Private constructor.
   */
  private OpenAIActionsConstants() {
    // Make sure it is not instantiated.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /** 
   * Identifier of the Continue writing action, used as it is not the common action of the Ask question
   * prompt  
   */
  public static final String CONTINUE_WRITING_ACTION_ID = "action.continue.idea";
  /**
   * Category used for translation actions 
   */
  public static final String TRANSLATION_CATEGORY = "Translation";
}
