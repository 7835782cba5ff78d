package com.valtevik.positron.core.api;

import java.util.Optional;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An error reported by the server: a message and an error code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AIError {
  
  /**
   * The error message.
   */
  @JsonProperty("message")
  private String message;
  
  /**
   * The error code.
   */
  @JsonProperty("code")
  private String code;
  
  /**
   * @return The error message, if any.
   */
  public Optional<String> getErrorMessage() {
    return Optional.ofNullable(message);
  }
  
  /**
   * @return The error code, if any.
   */
  public Optional<String> getErrorCode() {
    return Optional.ofNullable(code);
  }
}
