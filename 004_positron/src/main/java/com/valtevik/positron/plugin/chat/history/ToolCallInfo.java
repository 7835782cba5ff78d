/*
 * Holds one tool call's response, description and error for a ToolsMessageNode, stored in JSON
 * under snake_case names. Lombok @Data supplies the getters, and the setters repeat each field's
 * JSON name so reading and writing use the same keys.
 */
package com.valtevik.positron.plugin.chat.history;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;

import lombok.Data;

/**
 * Information about each executed tool call.
 *
 */
public @Data class ToolCallInfo {
  
  /**
   * Stays null until addToolResponseMessageOnLastCall fills the newest entry.
   */
  @JsonProperty("tool_message")
  ToolCallResponseMessage toolCallResponsesMessages;
  
  @JsonProperty("tool_call_description")
  String toolCallDescription;
  
  /**
   * Stays null unless addToolCallError ran while this was the last entry.
   */
  @JsonProperty("tool_call_error")
  String toolCallErrorMessage;
  
  
  @JsonProperty("tool_message")
  public void setToolCallResponsesMessages(ToolCallResponseMessage toolCallResponsesMessages) {
    this.toolCallResponsesMessages = toolCallResponsesMessages;
  }
  
  
  @JsonProperty("tool_call_description")
  public void setToolCallDescription(String toolCallDescription) {
    this.toolCallDescription = toolCallDescription;
  }
  

  @JsonProperty("tool_call_error")
  public void setToolCallErrorMessage(String toolCallErrorMessage) {
    this.toolCallErrorMessage = toolCallErrorMessage;
  }
}
