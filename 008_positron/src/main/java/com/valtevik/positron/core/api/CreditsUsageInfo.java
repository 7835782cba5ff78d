package com.valtevik.positron.core.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Details about the credits usage for an entity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class CreditsUsageInfo {
  /**
   *  Available credits.
   */
  private int totalCredits = 0;
  
  /**
   * Used credits.
   */
  private int usedCredits = 0;
}
