/*
 * Holds one prompt and completion pair that Jackson binds from the "prompt" and "completion" keys,
 * skipping other keys; a key missing from the JSON leaves its field null.
 */
package com.valtevik.positron.core.openai.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Sample data for the GPT engine. (For completions)
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Examples {
  @JsonProperty("prompt")
  String prompt;
  @JsonProperty("completion")
  String completion;

  public String getPrompt() {
    return prompt;
  }

  public String getCompletion() {
    return completion;
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
    return String.format("Examples [prompt=%s, completion=%s]", prompt, completion);
  }
}
