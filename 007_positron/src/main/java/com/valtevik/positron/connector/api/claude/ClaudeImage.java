package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * The source of an image part: the image data and how it is encoded.
 */
@Getter
public class ClaudeImage {
  
  @JsonProperty("data")
  private final String data;
  
  @JsonProperty("type")
  private final String type;
  
  @JsonProperty("media_type")
  private final String mediaType;
  
  public ClaudeImage(String data, String type, String mediaType) {
    this.data = data;
    this.type = type;
    this.mediaType = mediaType;
  }
}
