package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * A function offered to the model: <code>{"name":…,"description":…,"parameters":{JSON schema}}</code>.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChatFunctionDTO {

  /**
   * The function name.
   */
  private String name;

  /**
   * When the model should call the function.
   */
  private String description;

  /**
   * The JSON schema of the parameters, as plain maps and lists.
   */
  @JsonProperty("parameters")
  private Object parametersObj;
}
