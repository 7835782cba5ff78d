package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A chat completion answer (<code>chat.completion</code>): the model and its choices.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CompletionResponse {

  /**
   * The choices.
   */
  protected List<CompletionChoice> choices;

  /**
   * The model that answered.
   */
  private String model;

  /**
   * @return The choices.
   */
  public List<CompletionChoice> getChoices() {
    return choices;
  }

  /**
   * @param choices The choices to set.
   */
  public void setChoices(List<CompletionChoice> choices) {
    this.choices = choices;
  }

  /**
   * @return The model that answered.
   */
  public String getModel() {
    return model;
  }

  /**
   * @param model The model to set.
   */
  public void setModel(String model) {
    this.model = model;
  }
}
