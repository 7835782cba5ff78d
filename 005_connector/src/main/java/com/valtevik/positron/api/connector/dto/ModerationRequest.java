package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.ToString;

/**
 * Moderation request: <code>{"input":…}</code>.
 */
@Getter
@ToString
public class ModerationRequest {

  /**
   * The text to moderate.
   */
  @JsonProperty("input")
  private final String input;

  /**
   * Constructor.
   *
   * @param input The text to moderate.
   */
  public ModerationRequest(String input) {
    this.input = input;
  }
}
