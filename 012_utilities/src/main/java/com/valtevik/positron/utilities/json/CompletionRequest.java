/*
 * Holds a chat completion request body, filled through the Lombok builder or setters and written
 * by Jackson, which leaves out null fields.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Builder
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CompletionRequest {
  String model;
  List<Message> messages;
  /**
   * A primitive float is never null, so it is always written, as 0.0 when unset.
   */
  float temperature;
  Boolean stream;
  List<String> stop;
  @JsonProperty("max_tokens")
  Integer maxTokens;
  String user;
  Object tools;
  @JsonProperty("response_format")
  private Object responseFormat;

  @JsonProperty("stream_options")
  StreamOptions streamOptions;
}
