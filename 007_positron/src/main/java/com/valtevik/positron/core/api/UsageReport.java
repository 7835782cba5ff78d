package com.valtevik.positron.core.api;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

/**
 * The usage report returned by the server. Its fields are kept as received, so the report can be
 * written back as it came.
 */
public class UsageReport {
  
  /**
   * The report fields.
   */
  private final Map<String, Object> fields = new LinkedHashMap<>();
  
  /**
   * @return The report fields.
   */
  @JsonAnyGetter
  public Map<String, Object> getFields() {
    return fields;
  }
  
  /**
   * @param name  Field name.
   * @param value Field value.
   */
  @JsonAnySetter
  public void setField(String name, Object value) {
    fields.put(name, value);
  }
}
