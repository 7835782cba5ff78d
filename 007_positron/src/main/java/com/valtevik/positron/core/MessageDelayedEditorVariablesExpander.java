package com.valtevik.positron.core;

import com.valtevik.positron.api.connector.dto.Message;

import java.util.List;

/**
 * Expands the editor variables in the messages of an AI request.
 */
public interface MessageDelayedEditorVariablesExpander {
  /**
   * Expand editor variables in action context for the given messages.
   * 
   * @param messages The messages to expand
   * @param actionId The action id
   * @return the list of messages with expanded editor variables
   * @throws CannotComputeCompletionDetailsException errors during expansion
   */
  List<Message> expandEditorVariables(List<Message> messages, String actionId) throws CannotComputeCompletionDetailsException;
}
