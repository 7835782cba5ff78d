/*
 * Arguments for writing content to a URL. url and content are marked required, while the validate
 * flag may be left out.
 */
package com.valtevik.positron.utilities.functions.parameters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

/**
 * Properties for saving a document.
 */
@Data
public class SaveDocumentProperties {

  @JsonPropertyDescription("The URL where the document is saved.")
  @JsonProperty(required = true)
  public String url;

  @JsonPropertyDescription("The content of the document.")
  @JsonProperty(required = true)
  public String content;

  /**
   * This is a string, not a boolean, so callers compare it as text with "true".
   */
  @JsonPropertyDescription("\"true\" to validate the document after it is saved.")
  public String validate;
}
