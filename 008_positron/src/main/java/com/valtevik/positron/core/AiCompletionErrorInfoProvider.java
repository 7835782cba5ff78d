package com.valtevik.positron.core;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.service.PositronErrorsUtil;

import java.util.Collections;
import java.util.Map;

/**
 * 
 * In case of an error, implementors can provide a message and a link for the Info view.
 *
 */
public interface AiCompletionErrorInfoProvider {
  
  /**
   * Computes the information that will be shown in the Info view for a given exception (error) 
   * that was thrown while connecting to the AI Model.
   * 
   * @param exception The cause exception.
   * 
   * @return A map containing the human readable message and the computed link, that will
   *         be shown in the Info view. 
   */
  default Map<String, String> computeErrorLink(Throwable exception) {
    // By default there is no message and no link: an empty map, never null.
    return Collections.emptyMap();
  }
  
  /**
   * The error information that will be shown in the Info view, 
   * when an AI Model error occurs.
   * 
   * @param ex The cause exception.
   * 
   * @return The information that will be shown in the Info view. 
   */
  default String getHumanReadableErrorMessageToPresent(Throwable ex) {
    StringBuilder errorMessage = new StringBuilder();
    // A user stop or an interrupt yields an empty string, so nothing is shown for a cancellation.
    if (!PositronErrorsUtil.isStoppedByUser(ex) && !(ex instanceof InterruptedException)) {
      if (ex instanceof InappropriateCompletionException) {
        // These two types show translated text instead of their fixed message keys.
        errorMessage.append(Translator.getInstance().getTranslation("Resulted_content_inappropriate"));
      } else if (ex instanceof IncompleteCompletionException) {
        errorMessage.append(Translator.getInstance().getTranslation("Incomplete_response"));
      } else {
        // Other errors show their raw message; a null message is appended as the text "null".
        errorMessage.append(ex.getMessage());
      }
    }
    
    return errorMessage.toString();
  }
}
