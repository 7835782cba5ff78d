/*
 * Arguments for reading the table-of-contents context around a topic in a DITA Map. Every field is
 * optional, and any field the call leaves out keeps its Java initial value.
 */
package com.valtevik.positron.utilities.functions.parameters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

/**
 * List of properties required for retrieving descendants of a given resource.
 */
@Data
public class ExtractDitamapContextParams {

  @JsonPropertyDescription("The URL of the current topic from ditamap . "
      + "If null, the current opened topic will be considered as context. "
      + "If there is no current opened topic, the context of the DITA Map root will be used.")
  @JsonProperty(required = false)
  public String topicURL;
  
  /**
   * This is a primitive boolean, so an omitted value reads as false, which matches the default
   * stated in the description.
   */
  @JsonPropertyDescription("Include also descendants of the current selected topic, limited to the maxDepth value. "
      + "If not, only ancestor table of contents levels and siblings are included. The default value is false.")
  @JsonProperty(required = false)
  public boolean includeDescendants;

  /**
   * The initializer supplies the stated default of 3 whenever the property is omitted.
   */
  @JsonPropertyDescription("The maximum depth to expand the ditamap. The default value is 3.")
  public int maxDepth = 3;
  
}
