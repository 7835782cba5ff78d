package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.ToString;

/**
 * Text part of a message, written as <code>{"type":"text","text":…}</code>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@ToString(callSuper = true)
public class MessageTextContent extends MessageContent {

  /**
   * The text.
   */
  @JsonProperty("text")
  private String text;

  /**
   * Constructor for deserialization.
   */
  public MessageTextContent() {
    super(MessageContentType.TEXT);
  }

  /**
   * Constructor.
   *
   * @param text The text.
   */
  public MessageTextContent(String text) {
    super(MessageContentType.TEXT);
    this.text = text;
  }

  /**
   * @return The text.
   */
  public String getText() {
    return text;
  }
}
