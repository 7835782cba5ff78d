package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A content part of a Claude message, chosen by its "type". A part without a type (the delta of a
 * message delta event) is read as text and carries the stop reason.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ClaudeMessageTextContent.class)
@JsonSubTypes({
  @JsonSubTypes.Type(value = ClaudeMessageTextContent.class, name = "text", names = {"text_delta"}),
  @JsonSubTypes.Type(value = ClaudeMessageImageUrlContent.class, name = "image"),
  @JsonSubTypes.Type(value = ClaudeToolUseContent.class, name = "tool_use"),
  @JsonSubTypes.Type(value = ClaudeToolResultContent.class, name = "tool_result"),
  @JsonSubTypes.Type(value = ClaudeMessageInputJsonContent.class, name = "input_json_delta")
})
public abstract class ClaudeMessageContent {
  
  @JsonProperty("stop_reason")
  private String finishReason;
  
  /**
   * @return The type of this part.
   */
  @JsonIgnore
  public abstract ClaudeMessageContentType getType();
  
  /**
   * @return The reason the message stopped, if this part tells it.
   */
  public String getFinishReason() {
    return finishReason;
  }
}
