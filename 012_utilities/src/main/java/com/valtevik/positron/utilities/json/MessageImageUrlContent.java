/*
 * Message content part carrying an image, whose kind is set to IMAGE_URL by both constructors.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.ImageUrl;

import lombok.Getter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
public class MessageImageUrlContent extends MessageContent {
  /**
   * Encoded image.
   */
  @Getter
  @JsonProperty("image_url")
  private ImageUrl imageUrl;

  /**
   * No-argument constructor for Jackson, which creates the object and then fills image_url from
   * JSON.
   */
  public MessageImageUrlContent() {
    super(MessageContentType.IMAGE_URL);
  }
  
  /**
   * Stores the given image as is, without checks.
   */
  public MessageImageUrlContent(ImageUrl imageUrl) {
    super(MessageContentType.IMAGE_URL);
    this.imageUrl = imageUrl;
  }
}
