package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.ChatFunctionDTO;

import lombok.Getter;

/**
 * A tool offered to Claude: its name, description and the JSON schema of its input.
 */
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClaudeFunctionDTO {
  
  @JsonProperty("name")
  private String name;
  
  @JsonProperty("description")
  private String description;
  
  @JsonProperty("input_schema")
  private Object parametersObject;
  
  /**
   * @param function The function to offer, in the common notation.
   */
  public void setContent(ChatFunctionDTO function) {
    this.name = function.getName();
    this.description = function.getDescription();
    this.parametersObject = function.getParametersObj();
  }
}
