package com.valtevik.positron.core.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Credits usage information
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreditsUsageInfo {

  /**
   * The total credits the current tier allows to be used by the end user in the
   * selected time period.
   */
  private int totalCredits = 0;

  /**
   * How many credits have already been used in the selected time period
   */
  private int usedCredits = 0;

  /**
   * The total credits the current tier allows to be used by the end user in the
   * selected time period.
   * 
   * @return The total credits
   */
  public int getTotalCredits() {
    // Both counters start at 0 and stay so when the JSON omits them. Unknown JSON fields are
    // ignored.
    return totalCredits;
  }
  
  /**
   * How many credits have already been used in the selected time period.
   * 
   * @return The used credits
   */
  public int getUsedCredits() {
    return usedCredits;
  }
  
  /**
   * The total credits the current tier allows to be used by the end user in the
   * selected time period.
   * 
   * @param maxAvailableCredits New max available credits
   */
  public void setTotalCredits(int maxAvailableCredits) {
    // The parameter name differs, but it sets the total credits.
    this.totalCredits = maxAvailableCredits;
  }
  
  /**
   * How many credits have already been used in the selected time period.
   * 
   * @param usedCredits New used credits
   */
  public void setUsedCredits(int usedCredits) {
    this.usedCredits = usedCredits;
  }
}
