package com.valtevik.positron.core;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.service.PositronErrorsUtil;

import java.util.Collections;
import java.util.Map;

/**
 * Supplies user-facing error text and recommended actions for failed completions.
 */
public interface AiCompletionErrorInfoProvider {
  
  
  /**
   * Describe the recommended actions to be displayed when an error occurs.
   * 
   * @param exception The exception detected.
   * 
   * @return Description of the action to be taken in case of a detected error.
   */
  default Map<String, String> computeErrorLink(Throwable exception) {
    // Use empty implementation if this method is not overridden.
    return Collections.emptyMap();
  }
  
  /**
   * Gets a human-readable error message to be presented to the users based on the detected error.
   * 
   * @param t The detected error. 
   * @return A human-readable description of the error. Presented to users.
   */
  default String getHumanReadableErrorMessageToPresent(Throwable t) {
    StringBuilder message = new StringBuilder();

    // A stop by the user or an interruption yields an empty message.
    if (!PositronErrorsUtil.isStoppedByUser(t)
        && !(t instanceof InterruptedException)) {  
      if(t instanceof InappropriateCompletionException) {
        message.append(Translator.getInstance().getTranslation("Resulted_content_inappropriate"));
      } else if(t instanceof IncompleteCompletionException) {
        message.append(Translator.getInstance().getTranslation("Incomplete_response"));
      } else {
        message.append(t.getMessage());
      }
    }
    
    return message.toString();
  }
}
