/*
 * Sends the assistant's tool calls with the TOOL_CALLS type, together with a list of descriptions
 * for the chat UI.
 */
package com.valtevik.positron.plugin.actions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.AssistantMessage;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolCallsChatMessage extends ChatMessageBase {

  /**
   * PositronActionsServlet fills this with one entry per merged tool call, in the same order. An
   * entry is null where no function signature is found.
   */
  @JsonProperty("toolCallDescriptions")
  private List<String> toolCallDescriptions;
  
  public ToolCallsChatMessage(AssistantMessage message, List<String> toolCallDescriptions) {
    super(message, ChatMessageType.TOOL_CALLS);
    this.toolCallDescriptions = toolCallDescriptions;
  }
  
  public List<String> getToolCallDescriptions() {
    return this.toolCallDescriptions;
  }

  @Override
  public String toString() {
    return "ToolCallsChatMessage(toolCallDescriptions=" + this.getToolCallDescriptions() + ")";
  }
}
