/*
 * A tool call asked by the model, with its call id, tool name and input; Lombok adds getters and
 * setters.
 */
package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * A call of a tool, asked by the model.
 */
@Getter
@Setter
public class ClaudeToolUseContent extends ClaudeMessageContent {
  
  @JsonProperty("id")
  private String id;
  
  @JsonProperty("name")
  private String name;
  
  /**
   * Holds whatever Jackson builds from the JSON input, such as maps and lists.
   */
  @JsonProperty("input")
  private Object input;
  
  @Override
  public ClaudeMessageContentType getType() {
    return ClaudeMessageContentType.TOOL_USE;
  }
}
