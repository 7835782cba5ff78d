/*
 * Base argument class for AI function calls whose Jackson annotations feed the generated JSON
 * schema; an omitted lineNumbering stays false.
 */
package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

@Data
public class ContentParams {
  @JsonPropertyDescription("If enabled, generates line numbers followed by the ':' character before each line of the returned content")
  @JsonProperty(required = false)
  public boolean lineNumbering;

}
