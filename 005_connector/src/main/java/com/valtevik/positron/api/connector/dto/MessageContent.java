/*
 * Base of one content part of a message; Jackson picks the subclass by reading the existing "type"
 * property, the same property each subclass constructor fixes in the type field.
 */
package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = MessageTextContent.class, name = "text"),
        @JsonSubTypes.Type(value = MessageImageUrlContent.class, name = "image_url"),
        @JsonSubTypes.Type(value = MessageImageUrlWithResolutionContent.class, name = "image_url")
})
@ToString
public class MessageContent {
  // Written through the enum's label, so TEXT appears as "text" and IMAGE_URL as "image_url".
  @JsonProperty("type")
  private MessageContentType type;

  /**
   * Constructor
   *
   * @param type
   *          Tipul.
   */
  protected MessageContent(MessageContentType type) {
    this.type = type;
  }

  /**
   * @return Tipul.
   */
  public MessageContentType getType() {
    return type;
  }

}
