package com.valtevik.positron.core.positron.functions;

import com.valtevik.positron.core.positron.actions.OpenAIActionsUtil;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages OpenAI completion functions used in the extension functions implementation.
 * 
 */
public class OpenAIFunctionsManager {
  /**
  * Logger for logging.
  */
  private static final Logger logger = LoggerFactory.getLogger(OpenAIFunctionsManager.class.getName());
  
  /**
   * The absolute path to the JSON file that contains the OpenAI completion
   * functions details.
   */
  private static final String OPENAI_COMPLETION_FUNCTIONS_JSON_ABSOLUTE_RESOURCE_PATH = "/open-ai/openai-completion-functions.json";
  
  /**
   * List of OpenAI completion functions.
   */
  private List<AIActionComplexDetails> completionFunctionsDetails = new ArrayList<>();

  /**
   * Constructor.
   */
  public OpenAIFunctionsManager() {
    refreshInternal();
  }
  
  /**
   * Read the JSON file and load completion functions details.
   */
  private void refreshInternal() {
    // Clearing first means a failed read leaves an empty list instead of stale entries.
    completionFunctionsDetails.clear();
    try {
      // A missing resource becomes an empty Optional rather than a null URL.
      Optional<URL> resource = Optional.ofNullable(
          this.getClass()
              .getResource(OPENAI_COMPLETION_FUNCTIONS_JSON_ABSOLUTE_RESOURCE_PATH));
      // The list is replaced by the result read from the resource, not merged with it.
      completionFunctionsDetails = OpenAIActionsUtil.readActionsDetails(resource);
    } catch (IOException e) {
      // A read failure is only logged. The list stays empty, so every function's details lookup
      // yields null.
      logger.info(e.getMessage(), e);
    }
  }
  
  /**
   * @return the list of OpenAI completion functions details.
   */
  public List<AIActionComplexDetails> getCompletionFunctionsDetails() {
    return completionFunctionsDetails;
  }
}
