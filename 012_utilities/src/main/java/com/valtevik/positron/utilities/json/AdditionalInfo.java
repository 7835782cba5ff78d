package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.ToString;

/**
 * The "additional_info" object of an action: free properties such as
 * {@link AdditionalInfoConstants#FILE_EXTENSION} or {@link AdditionalInfoConstants#INPUT_CONTENT},
 * each written as a key of the object.
 */
@ToString
public class AdditionalInfo implements Cloneable {

  /**
   * The properties.
   */
  private Map<String, String> properties = new LinkedHashMap<>();

  /**
   * @return The properties.
   */
  @JsonAnyGetter
  public Map<String, String> getProperties() {
    return properties;
  }

  /**
   * Sets a property.
   *
   * @param name  The property name.
   * @param value The property value.
   */
  @JsonAnySetter
  public void setProperty(String name, String value) {
    properties.put(name, value);
  }

  @Override
  public AdditionalInfo clone() throws CloneNotSupportedException {
    AdditionalInfo clone = (AdditionalInfo) super.clone();
    clone.properties = new LinkedHashMap<>(properties);
    return clone;
  }
}
