/*
 * Holds one required keywords string, described for Jackson; Lombok generates accessors, equality
 * and toString.
 */
package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

@Data
public class SearchKeywords {

  @JsonPropertyDescription("The keywords to search for.")
  @JsonProperty(required = true)
  public String keywords;

}
