package com.valtevik.positron.core;

import com.valtevik.positron.utilities.json.AIActionDetails;

import java.io.IOException;
import java.util.Map;

/**
 * An retriever with capability to retrieve actions.
 */
public interface AIActionsProvider {
  
  /**
   * Retrieve an action with the given id from the cached actions.
   *  
   * @param aiActionId Action ID to search for.
   * @param jsonNode Contains the information that will allow to instatiate more 
   * flexible action details in case they are not already available.
   * 
   * @return The action found.
   * 
   * @throws IOException
   */
  public AIActionDetails retrieveAIAction(String aiActionId, Map<String, Object> jsonNode) throws IOException;
}
