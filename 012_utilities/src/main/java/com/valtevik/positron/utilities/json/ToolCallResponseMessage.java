package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Tool call(function call) response message.
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolCallResponseMessage extends Message{
  /**
   * The call id.
   */
  @JsonProperty("tool_call_id")
  String toolCallId;

  /**
   * Constructor for Jackson.
   */
  public ToolCallResponseMessage() {
    // Jackson builds through this constructor and then fills content and tool_call_id; the role is
    // fixed to tool.
    super(RoleType.TOOL, new ArrayList<MessageContent>());
  }
  
  /**
   * Constructor.
   * 
   * @param toolCallId The ID of the tool call to which this is a response.
   * @param response The response result.
   */
  public ToolCallResponseMessage(
      final String toolCallId,
      final String response) {
    // The response is one text part, so it is written as plain string content.
    super(RoleType.TOOL, new MessageTextContent(response));
    this.toolCallId = toolCallId;
  }

  @Override
  public String toString() {
    return "ToolMessage [toolCallId="  + toolCallId  + ", getRole()=" + this.getRole() + ", getContent()=" + this.getContent() + "]";
  }

  /**
   * @return The call id.
   */
  public String getToolCallId() {
    return toolCallId;
  }
}
