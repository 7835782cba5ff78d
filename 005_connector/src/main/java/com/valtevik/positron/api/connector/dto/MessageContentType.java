/*
 * Kinds of content part; each one is serialized as its lowercase label, "text" or "image_url",
 * through toValue.
 */
package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum MessageContentType {
  TEXT("text"),
  IMAGE_URL("image_url")
  ;

  private final String label;

  MessageContentType(String label) {
      this.label = label;
  }

  @JsonValue
  public String toValue() {
      return label;
  }

}
