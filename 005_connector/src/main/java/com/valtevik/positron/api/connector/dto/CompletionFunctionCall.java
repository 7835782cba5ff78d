package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * The function that the model asks to call: its name and its arguments as a JSON text.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CompletionFunctionCall {

  /**
   * The function name.
   */
  private String name;

  /**
   * The arguments, as a JSON text. Streamed calls deliver it in fragments.
   */
  private String arguments;
}
