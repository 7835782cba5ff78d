/*
 * Wraps a tool call result so it is written with the TOOL_CALL_RESPONSE type. The class adds no
 * fields of its own.
 */
package com.valtevik.positron.plugin.actions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolCallResponseChatMessage extends ChatMessageBase {

  /**
   * Constructor
   * @param message
   */
  public ToolCallResponseChatMessage(ToolCallResponseMessage message) {
    // The result message becomes the base message field.
    super(message, ChatMessageType.TOOL_CALL_RESPONSE);
  }

  @Override
  public String toString() {
    return "ToolCallResponseChatMessage()";
  }
}
