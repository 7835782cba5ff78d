/*
 * Lists the kinds of action an AI action can have, each tied to the string used for it in the JSON
 * 'type' property. Deserialization goes through fromString, and when that yields null,
 * AIActionDetails.getComputedType supplies a type.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.stream.Stream;

@JsonIgnoreProperties(ignoreUnknown=true)
public enum ActionType {
	@JsonProperty("generate-content-form-context") GENERATE_CONTENT_FROM_CONTEXT("generate-content-form-context"),
	@JsonProperty("insert-suggestion-for-left-content") INSERT_SUGGESTION_FOR_LEFT_CONTENT("insert-suggestion-for-left-content"),
	@JsonProperty("insert-schema-aware-fragment") INSERT_SCHEMA_AWARE("insert-schema-aware-fragment"),
	@JsonProperty("replace-selection-with-fragment") REPLACE_SELECTION("replace-selection-with-fragment"),
	@JsonProperty("create-new-document") CREATE_NEW_DOCUMENT_FROM_TEXT("create-new-document"),
	@JsonProperty("prompt-user") PROMPT_USER("prompt-user"),
	@JsonProperty("generate-documentation-draft") GENERATE_DOCUMENTATION_DRAFT("generate-documentation-draft"),
	@JsonProperty("pseudo") PSEUDO("pseudo"),
  @JsonProperty("show-response") SHOW_RESPONSE("show-response"),
  @JsonProperty("update-entire-document-based-on-images") UPDATE_ENTIRE_DOCUMENT_BASED_ON_IMAGES("update-entire-document-based-on-images"),
  @JsonProperty("replace-selection-based-on-image-analysis") REPLACE_SELECTION_BASED_ON_IMAGE_ANALYSIS("replace-selection-based-on-image-analysis");
	/**
	 * Id
	 */
	private final String id;

	ActionType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@JsonCreator
	public static ActionType fromString(String id) {
		// The id is compared ignoring case, so "Show-Response" gives SHOW_RESPONSE; values are
		// checked in declaration order and the first match wins.
		Optional<ActionType> type = Stream.of(ActionType.values()).filter( (t) -> t.id.compareToIgnoreCase(id) == 0).findFirst();
		if(type.isPresent()) {
			return type.get();
		}
		//Unrecognized action type
		return null;
	}
}
