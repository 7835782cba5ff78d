package com.valtevik.positron.utilities.functions.parameters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * List of properties required for performing a search in a specific Oxygen Feedback site based on the given keywords.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OxygenFeedbackSpecificSiteSearchKeywords extends SearchKeywords {

  /**
   * Required alongside the inherited keywords. Equals and hashCode include the parent fields, so
   * two searches differ if either value differs.
   */
  @JsonPropertyDescription("The token which needs to be passed in order to select a specific Oxygen Feedback site")
  @JsonProperty(required = true)
  public String oxygenFeedbackSiteToken;
  
}
