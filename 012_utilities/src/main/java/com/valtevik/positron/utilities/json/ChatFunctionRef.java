package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * Represents a reference used to identify an AI action by the AI Chat Assistant.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown=true)
public class ChatFunctionRef implements Cloneable {
  
  /**
   * The action ID or `prompt`.
   */
  @NonNull
  private String ref;
  
  /**
   * Optional - AI chat assistant specific description.
   */
  private String description;

  @Override
  public ChatFunctionRef clone() throws CloneNotSupportedException {
    return (ChatFunctionRef) super.clone();
  }
}
