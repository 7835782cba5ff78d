package com.valtevik.positron.core.positron.actions;

/**
 * Report message factory.
 */
public class ReportStatusMessageFactory {
  
  /**
   * Private constructor to mark the utility class as non-instantiable.
   */
  private ReportStatusMessageFactory() {
    // Also fails when the constructor is reached through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Create replace fragment report message.
   * 
   * @param categoryId The ID of the selected action category.
   * @param replacementSuggestion The replacement suggestion.
   * @param wasReplaced <code>true</code> if suggestion was inserted in the document.
   *  
   * @return replace fragment report message.
   */
  public static String createReplaceFragmentMessage(
          String categoryId, 
          String replacementSuggestion, 
          boolean wasReplaced) {
    String message;
    
    // The special message applies only to the Translation category (case ignored) when nothing was
    // replaced. Every other case echoes the suggestion after the "AI Positron:" prefix, even when
    // it is unchanged.
    if ("Translation".equalsIgnoreCase(categoryId) 
            && !wasReplaced) {
      message = 
          "The selected content is already translated.\u00a0No changes were performed in the document.\n";
    } else {
      message = 
          "AI Positron:\n" 
                  + replacementSuggestion;
    }
    
    return message;
  }

}
