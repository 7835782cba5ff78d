/*
 * Base for JSON message content parts: the "type" field records the content kind and, when JSON is
 * read, selects the subclass to build.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Getter;
import lombok.ToString;

/**
 * As an existing property, the type id is written by the field's own getter, in the form of the
 * enum's label.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = MessageTextContent.class, name = "text"),
    @JsonSubTypes.Type(value = MessageImageUrlContent.class, name = "image_url"),
    @JsonSubTypes.Type(value = MessageImageUrlWithResolutionContent.class, name = "image_url") })
@ToString
public class MessageContent {
  /**
   * The message content type.
   */
  @Getter
  @JsonProperty("type")
  private MessageContentType type;

  // Protected, so the kind is set only through subclasses.
  protected MessageContent(MessageContentType type) {
    this.type = type;
  }

}
