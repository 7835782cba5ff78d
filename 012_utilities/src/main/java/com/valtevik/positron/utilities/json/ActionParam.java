package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Positron configuration object for an AIAction param.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
public class ActionParam implements Cloneable {
  
  /**
   * The name.
   */
  @Getter
  @Setter
  @JsonProperty("name")
  private String name;
  
  /**
   * The label.
   */
  @Getter
  @Setter
  @JsonProperty("label")
  private String label;
 
  /**
   * The value.
   */
  @Getter
  @Setter
  @JsonProperty("value")
  private String value;
  
  /**
   * The choice type.
   */
  @Getter
  @Setter
  @JsonProperty("choice-type")
  private String choiceType;
  
  /**
   * The alternative values to the current one.
   */
  @Getter
  @Setter
  @JsonProperty("alternate-values")
  private String[] alternateValues;
  
  /**
   * The alternative value labels.
   */
  @Getter
  @Setter
  @JsonProperty("alternate-value-labels")
  private String[] alternateValueLabels;

  /**
   * The text put before a non-empty expanded value.
   */
  @Getter
  @Setter
  @JsonProperty("prefix")
  private String prefix;

  @Override
  public ActionParam clone() throws CloneNotSupportedException {
    ActionParam clone = (ActionParam) super.clone();
    clone.alternateValues = alternateValues != null ? alternateValues.clone() : null;
    clone.alternateValueLabels = alternateValueLabels != null ? alternateValueLabels.clone() : null;
    return clone;
  }
}
