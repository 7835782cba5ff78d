package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

/**
 * A schema component to look up: its type and its name. Empty values do not restrict the search.
 */
@Data
public class IComponent {

  @JsonPropertyDescription("The component type, for example: element, attribute, simpleType, complexType, group, pattern, phase.")
  public String type;

  @JsonPropertyDescription("The component name.")
  public String name;
}
