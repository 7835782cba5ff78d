/*
 * Holds one request body for the Claude messages API in fields set once by the constructor.
 * Jackson writes each field under the JSON name in its annotation, and the class-level NON_NULL
 * rule leaves out any object field that is null.
 */
package com.valtevik.positron.connector.api.claude;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;

/**
 * A request to the Claude messages API.
 */
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClaudeCompletionRequest {
  
  @JsonProperty("model")
  private final String model;
  
  @JsonProperty("system")
  private final String system;
  
  @JsonProperty("messages")
  private final List<ClaudeMessage> messages;
  
  @JsonProperty("temperature")
  private final float temperature;
  
  /**
   * Boxed, so that a null stream flag is left out of the body instead of being written as false.
   */
  @JsonProperty("stream")
  private final Boolean stream;
  
  @JsonProperty("stop_sequences")
  private final List<String> stopSequences;
  
  /**
   * As primitives, temperature and max_tokens are never null, so they are written even when zero,
   * unlike the other fields.
   */
  @JsonProperty("max_tokens")
  private final int maxTokens;
  
  @JsonProperty("tools")
  private final List<ClaudeFunctionDTO> tools;

  public ClaudeCompletionRequest(String model, String system, List<ClaudeMessage> messages, float temperature,
      Boolean stream, List<String> stopSequences, int maxTokens, List<ClaudeFunctionDTO> tools) {
    this.model = model;
    this.system = system;
    this.messages = messages;
    this.temperature = temperature;
    this.stream = stream;
    this.stopSequences = stopSequences;
    this.maxTokens = maxTokens;
    this.tools = tools;
  }
}
