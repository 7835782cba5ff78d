/*
 * Image content part holding an image URL; both constructors fix the type to IMAGE_URL, and the
 * no-argument one lets Jackson fill imageUrl afterwards from the "image_url" property.
 */
package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.ToString;

/**
 * Opbect message step de tip imagine.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
@Getter
public class MessageImageUrlContent extends MessageContent {
  
  /**
   * Written under "image_url" next to the inherited type field.
   */
  @JsonProperty("image_url")
  private ImageUrl imageUrl;

  
  /**
   * Contructoro.
   */
  public MessageImageUrlContent() {
    super(MessageContentType.IMAGE_URL);
  }
  /**
   * Constructor.
   * 
   * @param imageUrl URL-ul imaginii.
   */
  public MessageImageUrlContent(ImageUrl imageUrl) {
    super(MessageContentType.IMAGE_URL);
    this.imageUrl = imageUrl;
  }

}
