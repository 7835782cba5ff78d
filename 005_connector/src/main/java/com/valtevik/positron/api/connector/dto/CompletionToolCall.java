package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * A tool call asked by the model, written as
 * <code>{"index":…,"id":…,"type":"function","function":{"name":…,"arguments":…}}</code>.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CompletionToolCall {

  /**
   * The position of the call in a streamed answer; the chunks of one call share it.
   */
  private Integer index;

  /**
   * The call identifier.
   */
  private String id;

  /**
   * The tool type, "function".
   */
  private String type;

  /**
   * The called function.
   */
  private CompletionFunctionCall function;
}
