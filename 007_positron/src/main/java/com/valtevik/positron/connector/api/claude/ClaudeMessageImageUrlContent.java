/*
 * An image part of a Claude message, read and written under the type name image through the base
 * class; the source holds the image data and its encoding.
 */
package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An image part of a Claude message.
 */
public class ClaudeMessageImageUrlContent extends ClaudeMessageContent {
  
  @JsonProperty("source")
  private ClaudeImage source;
  
  /**
   * Lets Jackson create the part when reading, then fill source through its annotated field.
   */
  public ClaudeMessageImageUrlContent() {
  }
  
  public ClaudeMessageImageUrlContent(ClaudeImage source) {
    this.source = source;
  }
  
  public ClaudeImage getSource() {
    return source;
  }
  
  @Override
  public ClaudeMessageContentType getType() {
    return ClaudeMessageContentType.IMAGE;
  }
}
