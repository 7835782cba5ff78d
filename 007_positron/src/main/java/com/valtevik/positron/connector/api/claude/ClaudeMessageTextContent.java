/*
 * A text part of a Claude message; the base class also reads a part of type text_delta, or one
 * with no type, as this class.
 */
package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A text part of a Claude message.
 */
public class ClaudeMessageTextContent extends ClaudeMessageContent {
  
  @JsonProperty("text")
  private String text;
  
  public ClaudeMessageTextContent() {
  }
  
  public ClaudeMessageTextContent(String text) {
    this.text = text;
  }
  
  public String getText() {
    return text;
  }
  
  @Override
  public ClaudeMessageContentType getType() {
    return ClaudeMessageContentType.TEXT;
  }
}
