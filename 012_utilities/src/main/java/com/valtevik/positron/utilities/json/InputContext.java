/*
 * Names which part of the document an action takes as input, using the JSON strings as ids;
 * "selection, document" is a single value, not a list.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.stream.Stream;

@JsonIgnoreProperties(ignoreUnknown=true)
public enum InputContext {
	@JsonProperty("none") NONE("none"),
	@JsonProperty("selection") SELECTION("selection"),
	@JsonProperty("document") DOCUMENT("document"),
	@JsonProperty("selection, document") AUTO_SELECTION_DOCUMENT("selection, document");

	private final String id;

	InputContext(String id) {
		this.id = id;
	}

	@JsonCreator
	public static InputContext fromString(String id) {
	  // Case-insensitive match; a null or unknown id matches nothing and falls to
	  // AUTO_SELECTION_DOCUMENT, so this never returns null.
	  Optional<InputContext> type = Stream.of(InputContext.values()).filter( (t) -> t.id.equalsIgnoreCase(id)).findFirst();
	  if(type.isPresent()) {
	    return type.get();
	  }
	  // The default input context is selection or document.
	  return AUTO_SELECTION_DOCUMENT;
	}
	
	@Override
	public String toString() {
		// Returns the JSON id, for example "selection, document", rather than the constant name.
		return id;
	}
}
