/*
 * Argument shape for keyword searches, holding one required keywords string;
 * OxygenFeedbackSpecificSiteSearchKeywords extends it and adds a site token.
 */
package com.valtevik.positron.utilities.functions.parameters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

/**
 * List of search keywords properties.
 */
@Data
public class SearchKeywords {

  @JsonPropertyDescription("The keywords to search for")
  @JsonProperty(required = true)
  public String keywords;
}
