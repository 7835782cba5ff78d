/*
 * Wraps a model name read from the JSON 'name' key; equality, hashing and toString all use that
 * name alone.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * An AI model.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Engine implements Cloneable {
	
	@JsonProperty("name")
	private String engineId;
	
	
	public Engine() {}
	public Engine(String engineId) {
		this.engineId = engineId;
	}
	/**
	 * Get engine ID.
	 * 
	 * @return the engineId
	 */
	public String getId() {
		return engineId;
	}
	
	@Override
	public String toString() {
		return this.engineId;
	}
	
	public boolean isChat() {
		// A case-sensitive prefix test: "gpt-4" counts as chat, "GPT-4" does not.
		return this.engineId.startsWith("gpt-");
	}
	
	@Override
	public int hashCode() {
		return this.engineId.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean eq = false;
		// Uses instanceof, so a subclass instance with the same name compares equal.
		if (obj instanceof Engine) {
			Engine other = (Engine) obj;
			eq = Objects.equals(engineId, other.engineId);
		}
		return eq;
	}
	
	@Override
	public Engine clone() throws CloneNotSupportedException {
		return (Engine) super.clone();
	}
}
