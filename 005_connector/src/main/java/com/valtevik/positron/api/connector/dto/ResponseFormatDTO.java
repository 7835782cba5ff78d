package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.ToString;

/**
 * The format of the model's answer: <code>{"type":"json_schema","json_schema":{…}}</code>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@ToString
public class ResponseFormatDTO {

  /**
   * The format type.
   */
  @JsonProperty("type")
  private String type = "json_schema";

  /**
   * The schema the answer follows.
   */
  @JsonProperty("json_schema")
  private ResponseJsonSchemaDTO jsonSchema;

  /**
   * @param jsonSchema The schema the answer follows.
   */
  public void setJsonSchema(ResponseJsonSchemaDTO jsonSchema) {
    this.jsonSchema = jsonSchema;
  }
}
