package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * The named JSON schema that a structured answer must follow:
 * <code>{"name":…,"description":…,"schema":{…}}</code>.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseJsonSchemaDTO {

  /**
   * The schema name.
   */
  private String name;

  /**
   * The schema description.
   */
  private String description;

  /**
   * The JSON schema, as plain maps and lists.
   */
  private Object schema;
}
