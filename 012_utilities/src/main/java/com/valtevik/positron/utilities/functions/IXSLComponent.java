package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An XSLT component to look up: besides the type and name, a template's match and mode.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IXSLComponent extends IComponent {

  @JsonPropertyDescription("The match pattern of the template.")
  public String match;

  @JsonPropertyDescription("The mode of the template.")
  public String mode;
}
