/*
 * Holds one prompt and completion pair given to the model as a worked example; AIActionDetails
 * sums the completion lengths when it has no context.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Examples
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Examples implements Cloneable {
	/**
	 * Prompt.
	 */
	@JsonProperty("prompt")
	String prompt;
	
	/**
	 * Completion.
	 */
	@JsonProperty("completion")
	String completion;

	public String getPrompt() {
		return prompt;
	}

	public String getCompletion() {
		return completion;
	}

	@Override
	public String toString() {
		return String.format("Examples [prompt=%s, completion=%s]", prompt, completion);
	}
	
	@Override
	public Examples clone() throws CloneNotSupportedException {
		// A shallow copy is enough because both fields are strings, which cannot change.
		return (Examples) super.clone();
	}
}
