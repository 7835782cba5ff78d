package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.ToString;

/**
 * A tool offered to the model: <code>{"type":"function","function":{…}}</code>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
public class Tool {

  /**
   * The tool type; only functions are offered.
   */
  @JsonProperty("type")
  private String type = "function";

  /**
   * The function.
   */
  @JsonProperty("function")
  private ChatFunctionDTO function;

  /**
   * Constructor for deserialization.
   */
  public Tool() {
  }

  /**
   * Constructor.
   *
   * @param function The function.
   */
  public Tool(ChatFunctionDTO function) {
    this.function = function;
  }

  /**
   * @return The function.
   */
  public ChatFunctionDTO getFunction() {
    return function;
  }
}
