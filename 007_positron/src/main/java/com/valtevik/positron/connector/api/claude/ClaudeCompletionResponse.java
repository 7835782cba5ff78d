package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * A response of the Claude messages API, or one event of a streamed response: a whole message
 * (content), the start of a content block (content_block), a part of one (delta) or the start of
 * the message (message).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClaudeCompletionResponse {
  
  @JsonProperty("model")
  private String model;
  
  @JsonProperty("index")
  private int index;
  
  @JsonProperty("stop_reason")
  private String finishReason;
  
  @JsonProperty("content")
  private List<ClaudeMessageContent> content;
  
  @JsonProperty("content_block")
  private ClaudeMessageContent contentBlock;
  
  @JsonProperty("delta")
  private ClaudeMessageContent delta;
  
  @JsonProperty("message")
  private ClaudeCompletionResponse message;
  
  /**
   * @return The model, also when it comes in the message of a message start event.
   */
  public String getModel() {
    return model == null && message != null ? message.getModel() : model;
  }
}
