/*
 * Arguments for invoking an AI action by its ID, read by Jackson. actionId and content are marked
 * required, while extraPromptContext may be left out.
 */
package com.valtevik.positron.utilities.functions.parameters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

/**
 * Parameters for invoking an AI action.
 */
@Data
public class InvokeActionParams {

  @JsonPropertyDescription("The ID of the AI action to invoke.")
  @JsonProperty(required = true)
  public String actionId;

  /**
   * Not required, so it may be null when the caller gives no extra context.
   */
  @JsonPropertyDescription("Extra context or instructions passed to the action, if any.")
  public String extraPromptContext;

  @JsonPropertyDescription("The content the action processes.")
  @JsonProperty(required = true)
  public String content;
}
