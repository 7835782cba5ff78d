/*
 * Assistant-role chat message that can carry tool calls read from the JSON "tool_calls" field,
 * with unknown fields ignored.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.CompletionToolCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A message from the assistant
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssistantMessage extends Message {

  @JsonProperty("tool_calls")
  private List<CompletionToolCall> toolCalls;

  public AssistantMessage() {
    super(RoleType.ASSISTANT, new ArrayList<>());
  }

  /**
   * A non-empty extraInfoToolCall becomes the single text content, while a null or empty one gives
   * an empty ArrayList. The Arrays.asList result is fixed-size, so nothing can be added to that
   * content list.
   */
  public AssistantMessage(List<CompletionToolCall> toolCalls, String extraInfoToolCall) {
    super(RoleType.ASSISTANT, extraInfoToolCall != null && !extraInfoToolCall.isEmpty() ? Arrays.<MessageContent>asList(new MessageTextContent(extraInfoToolCall))
        : new ArrayList<>());
    this.toolCalls = toolCalls;
  }

  @Override
  public String toString() {
    return "AssistantMessage [toolCalls=" + toolCalls + ", getRole()=" + getRole() + ", getContent()=" + getContent() + "]";
  }

  public List<CompletionToolCall> getToolCalls() {
    return toolCalls;
  }
}
