/*
 * Lists the kinds of chat messages, each with the lowercase id used as its JSON name. fromString
 * maps an incoming string back to a constant by comparing ids without regard to case.
 */
package com.valtevik.positron.plugin.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.stream.Stream;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum ChatMessageType {

  @JsonProperty("normal")
  NORMAL("normal"),

  @JsonProperty("error")
  ERROR("error"),

  @JsonProperty("moderation_error")
  MODERATION_ERROR("moderation_error"),

  @JsonProperty("tool_calls")
  TOOL_CALLS("tool_calls"),

  @JsonProperty("tool_call_error")
  TOOL_CALL_ERROR("tool_call_error"),

  @JsonProperty("tool_call_response")
  TOOL_CALL_RESPONSE("tool_call_response");

  private final String id;

  ChatMessageType(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  /**
   * Creates the enum from input string value
   * @param id chat message type string
   * @return chat message type
   */
  @JsonCreator
  public static ChatMessageType fromString(String id) {
    // Scans the six constants in order and takes the first match; for example "Tool_Calls" matches
    // TOOL_CALLS.
    Optional<ChatMessageType> type = Stream.of(values()).filter(t -> t.id.equalsIgnoreCase(id))
        .findFirst();
    if (type.isPresent()) {
      return type.get();
    }
    // An unknown id, or null (equalsIgnoreCase returns false for null), falls back to NORMAL
    // instead of failing.
    return NORMAL;
  }

}
