/*
 * Names whether an action's input is plain text or markup, matched from its JSON id.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Input type.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public enum InputType {
	@JsonProperty("plain-text") PLAIN_TEXT("plain-text"),
	@JsonProperty("markup") MARKUP("markup");

	/**
	 * Id
	 */
	private final String id;

	InputType(String id) {
		this.id = id;
	}

	@JsonCreator
	public static InputType fromString(String id) {
		// Case-insensitive; a null or unknown id becomes PLAIN_TEXT, so "MARKUP" gives MARKUP but
		// "xml" gives PLAIN_TEXT.
		Optional<InputType> type = Stream.of(InputType.values()).filter( (t) -> t.id.equalsIgnoreCase(id)).findFirst();
		if(type.isPresent()) {
			return type.get();
		}
		return PLAIN_TEXT;

	}
}
