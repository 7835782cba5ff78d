/*
 * Message content kinds, each serialized as its label instead of its constant name.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum MessageContentType {
  TEXT("text"), IMAGE_URL("image_url");

  private final String label;

  MessageContentType(String label) {
    this.label = label;
  }

  /**
   * Supplies the JSON form; for example, IMAGE_URL becomes "image_url".
   */
  @JsonValue
  public String toValue() {
    return this.label;
  }
}
