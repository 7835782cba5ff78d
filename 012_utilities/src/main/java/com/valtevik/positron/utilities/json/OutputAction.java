/*
 * Names what happens to a completion: replace, insert, a new document or nothing. AIActionDetails
 * maps each value to an ActionType when 'type' is absent.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.stream.Stream;

@JsonIgnoreProperties(ignoreUnknown=true)
public enum OutputAction {
	@JsonProperty("replace") REPLACE("replace"),
	@JsonProperty("insert") INSERT("insert"),
  @JsonProperty("create-new-document") NEW_DOCUMENT("create-new-document"),
	@JsonProperty("none") NONE("none"); 
	
	private final String id;

	OutputAction(String id) {
		this.id = id;
	}

	@JsonCreator
	public static OutputAction fromString(String id) {
	  // Case-insensitive; a null or unknown id becomes REPLACE, so "Insert" gives INSERT and
	  // "append" gives REPLACE.
	  Optional<OutputAction> type = Stream.of(OutputAction.values()).filter( (t) -> t.id.equalsIgnoreCase(id)).findFirst();
	  if(type.isPresent()) {
	    return type.get();
	  }
	  // Unrecognized values default to the REPLACE action.
	  return REPLACE;
	}
	
	@Override
	public String toString() {
		return id;
	}
}
