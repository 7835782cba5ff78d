package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A fragment of the JSON input of a tool use, in a streamed response.
 */
public class ClaudeMessageInputJsonContent extends ClaudeMessageContent {
  
  @JsonProperty("partial_json")
  private String partialJson;
  
  public String getPartialJson() {
    return partialJson;
  }
  
  @Override
  public ClaudeMessageContentType getType() {
    return ClaudeMessageContentType.INPUT_JSON_DELTA;
  }
}
