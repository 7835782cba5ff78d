package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of a tool call, sent back to the model.
 */
@Getter
@Setter
public class ClaudeToolResultContent extends ClaudeMessageContent {
  
  @JsonProperty("tool_use_id")
  private String toolUseId;
  
  @JsonProperty("content")
  private String content;
  
  @Override
  public ClaudeMessageContentType getType() {
    return ClaudeMessageContentType.TOOL_RESULT;
  }
}
