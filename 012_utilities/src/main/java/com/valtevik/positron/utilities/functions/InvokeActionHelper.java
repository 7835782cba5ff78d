package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.api.connector.dto.Message;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Invoke AI action helper interface.
 */
public interface InvokeActionHelper {
  
  /**
   * Invokes an action and returns the generated content.
   * 
   * @param actionIdToInvoke The id of the action to be invoked.
   * @param contentToProcess The content to be processed by the action.
   * @param contentType The content type.
   * @param extension The file extension.
   * @return The generated content by the action.
   * @throws IOException Problems when content is sourced.
   */
  public String  invokeAction(String actionIdToInvoke, String contentToProcess, String contentType, Map<String, Object> extension) 
      throws IOException;
  
  /**
   * Send a conversation to an action and returns the generated content.
   */
  public String  invokeAction(String actionIdToInvoke, List<Message> conversation, Map<String, String> variables)
      throws IOException;
  
  
  /**
   * Gets the name of an action.
   */
  public String getActionName(String actionId, Map<String, Object> extension);
  
  /**
   * Retrieves a formatted string containing all available AI action IDs and their descriptions.
   */
  public String getAllActionsIDsAndDescriptions(Map<String, Object> extension);
}
