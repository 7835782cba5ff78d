/*
 * Carries placement hints that Jackson binds from the hyphenated "replace-xpath", "target-xpath"
 * and "target-anchor" keys; unknown keys are skipped and any absent key leaves its getter
 * returning null.
 */
package com.valtevik.positron.core.openai.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InsertHint {
  @JsonProperty("replace-xpath")
  private String replaceXPath;
  @JsonProperty("target-xpath")
  private String targetXPath;
  @JsonProperty("target-anchor")
  private String targetAnchor;

  public String getTargetXPath() {
    return targetXPath;
  }

  public String getTargetAnchor() {
    return targetAnchor;
  }

  public String getReplaceXPath() {
    return replaceXPath;
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
    // All three values always appear in the text, and a missing one prints as null through
    // String.format.
    return String.format(
        "Insert Hint [replace-xpath=%s, target-xpath=%s, target-anchor=%s]",
        replaceXPath, targetXPath, targetAnchor);
  }
}
