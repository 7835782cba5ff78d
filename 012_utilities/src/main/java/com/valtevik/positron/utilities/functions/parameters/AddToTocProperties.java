/*
 * Argument shape for inserting a reference to a resource into a DITA Map table of contents.
 * Jackson fills it from the call arguments, and Lombok supplies its accessors.
 */
package com.valtevik.positron.utilities.functions.parameters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

/**
 * List of properties required for modifying the TOC.
 */
@Data
public class AddToTocProperties {

  @JsonPropertyDescription("The URL of the resource we want to add.")
  @JsonProperty(required = true)
  public String resourceURL;

  @JsonPropertyDescription("The URL of the DITA Map we want to modify.")
  @JsonProperty(required = true)
  public String ditaMapURL;


  @JsonProperty(required = true)
  @JsonPropertyDescription("The URL of the anchor node. "
      + "A reference to the \"resourceURL\" is inserted relative to this anchor node in the DITA Map table of contents.")
  public String anchorURL; 

  /**
   * Unlike the three URLs, this field is not marked required, so it may be absent and stay null;
   * its description names four accepted constants.
   */
  @JsonPropertyDescription("The position relative to the node. "
      + "Can be one of the constants: \"Before\", \"After\", \"Inside as first child\" or \"Inside as last child\".")
  public String positionLocation; 
}
