package com.valtevik.positron.core;

import com.valtevik.positron.utilities.json.AIActionDetails;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A factory for completion detail providers.
 */
public interface AICompletionDetailsProviderFactory {
  
 
  /**
   * Returns the completion details provider created after the information from the 
   * json node is used.
   * 
   * @param jsonNode The contect from the settings file, if any.
   *  
   * @return The completion details provider.
   * 
   * @throws IOException When this could not be retrieved.
   */
  public AICompletionDetailsProvider retrieveCompletionDetailsProvider(Map<String, Object> jsonNode) throws IOException;
  
  /**
   * Holding the data retrieved from the config file in which the extension was
   * defined. 
   * 
   * @return Retrieve a copy of the AI actions (not the retrieved actions from the 
   * cached settings but only the ones from the available scenario definitions).
   * 
   * @throws IOException Problem creating an AI action.
   */
  public List<AIActionDetails> getAIActionDetails(Map<String, Object> jsonNode) throws IOException;
}
