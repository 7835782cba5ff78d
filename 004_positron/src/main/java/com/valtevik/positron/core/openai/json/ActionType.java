package com.valtevik.positron.core.openai.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Defines the possible types that a GPT request can have.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public enum ActionType {
  // Generate a preview of full content
  @JsonProperty("generate-content-form-context")
  GENERATE_CONTENT_FROM_CONTEXT("generate-content-form-context"),
  // Inserts the preview generated with "generate-content-from-context" into the existing document
  // at suggestion-start-offset and suggestion-end-offset
  @JsonProperty("insert-suggestion-for-left-content")
  INSERT_SUGGESTION_FOR_LEFT_CONTENT("insert-suggestion-for-left-content"),
  // Inserts a fragment in response into an XML document (content will be interpreted as markup).
  @JsonProperty("insert-schema-aware-fragment")
  INSERT_SCHEMA_AWARE("insert-schema-aware-fragment"),
  // Replaces the current selection or the current word with a fragment in response (content will
  // be interpreted as markup)
  @JsonProperty("replace-selection-with-fragment")
  REPLACE_SELECTION("replace-selection-with-fragment"),
  // Insert the text in response as content of a new document (no replace of content in current
  // document)
  @JsonProperty("create-new-document")
  NEW_DOCUMENT("create-new-document"),
  // Shows the response in a dialog without text insertion into the document (for ex: check for
  // spelling errors)
  @JsonProperty("show-response")
  SHOW_RESPONSE("show-response");

  private ActionType(String id) {
    this.id = id;
  }

  public String getId() {
    return this.id;
  }

  /**
   * @param id The action type id.
   * 
   * @return The matching type or <code>null</code> if the id is not supported.
   */
  @JsonCreator
  public static ActionType fromString(String id) {
    // Matching ignores case, so "SHOW-RESPONSE" resolves to SHOW_RESPONSE. The first constant
    // whose id matches is returned.
    Optional<ActionType> type =
        Stream.of(ActionType.values()).filter(t -> t.id.compareToIgnoreCase(id) == 0).findFirst();
    if (type.isPresent()) {
      return type.get();
    }
    // An unknown id gives null rather than a default, so callers of getType must handle null.
    // Every type predicate in OpenAIActionDetails then returns false.
    return null;
  }

  private final String id;
}
