package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

/**
 * A user preference to store in the long-term memory.
 */
@Data
public class Memory {

  @JsonPropertyDescription("The rule or preference to remember, stated as a short instruction.")
  @JsonProperty(required = true)
  public String rule;
}
