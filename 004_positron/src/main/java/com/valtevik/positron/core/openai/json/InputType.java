package com.valtevik.positron.core.openai.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Defines whether the GPT engine receives the document as plain text or marked up text.
 *
 * @see OpenAIActionDetails#getContext()
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public enum InputType {
  // Considers the current XML document as plain text
  @JsonProperty("plain-text")
  PLAIN_TEXT("plain-text"),
  // Will send the current document as markup text to the engine
  @JsonProperty("markup")
  MARKUP("markup");

  private InputType(String id) {
    this.id = id;
  }

  /**
   * @param id The input type id.
   * 
   * @return The matching type, or {@link #PLAIN_TEXT} if the id is not supported.
   */
  @JsonCreator
  public static InputType fromString(String id) {
    // Matching ignores case. A null or unknown id falls back to PLAIN_TEXT, so this never returns
    // null, unlike ActionType.fromString.
    Optional<InputType> type =
        Stream.of(InputType.values()).filter(t -> t.id.equalsIgnoreCase(id)).findFirst();
    if (type.isPresent()) {
      return type.get();
    }

    // Return the default type if the id is not supported.
    return InputType.PLAIN_TEXT;
  }

  private final String id;
}
