/*
 * Wraps a GPT engine identifier that Jackson reads from the JSON "name" key, skipping unknown
 * keys; the identifier alone drives toString, equality, hashing and the chat check.
 */
package com.valtevik.positron.core.openai.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import ro.sync.basic.util.Equaler;

/**
 * The engine used by the GPT completions endpoint
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Engine {
  @JsonProperty("name")
  private String engineId;

  public Engine() {}


  public Engine(String engineId) {
    this.engineId = engineId;
  }

  public String getId() {
    return engineId;
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
    return this.engineId;
  }

  /**
   * The prefix check is case-sensitive, so "gpt-4" counts as chat while "GPT-4" or "davinci" do
   * not.
   */
  public boolean isChat() {
    return engineId.startsWith("gpt-");
  }

  /**
   * Hashing and equality both use only the identifier, so two engines with the same id act as one
   * map key.
   */
  @Override
  public int hashCode() {
    return this.engineId.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    boolean eq = false;

    if (obj instanceof Engine) {
      Engine other = (Engine) obj;
      eq = Equaler.verifyEquals(this.engineId, other.engineId);
    }

    return eq;
  }
}
