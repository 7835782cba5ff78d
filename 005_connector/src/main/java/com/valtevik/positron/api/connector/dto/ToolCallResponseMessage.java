/*
 * Models a tool-role chat message that answers a tool call by pairing the call's id, written to
 * JSON as tool_call_id, with its text result.
 */
package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolCallResponseMessage extends Message {

  @JsonProperty(value = "tool_call_id")
  String toolCallId;

  /**
   * Starts with an empty content list and a null tool call id.
   */
  public ToolCallResponseMessage() {
    super(RoleType.TOOL, new ArrayList<>());
  }
  
  public ToolCallResponseMessage(String toolCallId, String content) {
    // The reply text becomes one MessageTextContent entry.
    super(RoleType.TOOL, new MessageTextContent(content));
    this.toolCallId = toolCallId;
  }

  @Override
  public String toString() {
    return "ToolMessage [toolCallId=" + toolCallId + ", getRole()=" + getRole() + ", getContent()=" + getContent()
        + "]";
  }

  public String getToolCallId() {
    return toolCallId;
  }
}
