package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request for generating a completion.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CompletionRequest {
  
  /**
   * The model.
   */
  String model;
  
  /**
   * The list of messages in this conversation.
   */
  List<Message> messages;
  
  /**
   * The sampling temperature.
   */
  Float temperature;
  
  /**
   * When streaming is true, the server should stream response chunks as they are generated.
   */
  Boolean stream;

  /**
   * The list of stop words.
   */
  List<String> stop;
  
  /**
   * The maximum number of tokens to generate.
   */
  @JsonProperty("max_tokens")
  Integer maxTokens;
  
  /**
   * The maximum number of completion tokens (OpenAI style).
   */
  @JsonProperty("max_completion_tokens")
  Integer maxCompletionTokens;
  
  /**
   * The reasoning effort (OpenAI style) - reasoning models only.
   */
  @JsonProperty("reasoning_effort")
  String reasoningEffort;
  
  
  /**
   * A unique identifier representing the end-user.
   */
  String user;
  
  /**
   * The list of tool definitions.
   */
  List<Tool> tools;
  
  /**
   * Format of the model's output.
   */
  @JsonProperty("response_format")
  private ResponseFormatDTO responseFormat;
    
  /**
   * Stream options.
   */
  @JsonProperty("stream_options")
  StreamOptions streamOptions;
}
