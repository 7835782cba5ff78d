package com.valtevik.positron.plugin.chat.actions.importexport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson mix-in applied to the AI action details when exporting a chat for a built-in action.
 * 
 * The Jackson annotations tell the Jackson library to ignore the prompt property, so it is not
 * serialized in the exported chat.
 *
 */
abstract class AIActionDetailsMixin {

  /**
   * The prompt.
   */
  @JsonIgnore
  @JsonProperty("prompt")
  private String prompt;

  /**
   * @return the prompt
   */
  public String getPrompt() {
    return prompt;
  }

  /**
   * Set the prompt.
   * 
   * @param prompt The prompt.
   */
  @JsonIgnore
  @JsonProperty("prompt")
  public void setPrompt(String prompt) {
    // The setter carries the same annotations as the field, so the prompt is left out on this path
    // too while the mix-in is registered.
    this.prompt = prompt;
  }
}
