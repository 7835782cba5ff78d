package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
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
  @Getter
  @JsonProperty("text")
  private String text;

  /**
   * Jackson uses this constructor; the type is still fixed to TEXT.
   */
  public MessageTextContent() {
    super(MessageContentType.TEXT);
  }

  public MessageTextContent(String text) {
    super(MessageContentType.TEXT);
    this.text = text;
  }
}
