/*
 * Image content part that adds a requested pixel resolution, an integer pair serialized as
 * image_resolution beside the inherited fields.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valtevik.positron.api.connector.dto.ImageUrl;
import com.valtevik.positron.api.connector.dto.Pair;

import lombok.Getter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@ToString(callSuper = true)
public class MessageImageUrlWithResolutionContent extends MessageImageUrlContent {

  /**
   * The desired resolution of the image, in pixels.
   */
  @Getter
  @JsonProperty("image_resolution")
  private Pair<Integer, Integer> imageResolution;

  /**
   * Leaves both image and resolution unset so Jackson can fill them from JSON.
   */
  public MessageImageUrlWithResolutionContent() {
    super();
  }
  
  /**
   * Passes the image up, which also sets the kind to IMAGE_URL, then stores the resolution
   * unchecked.
   */
  public MessageImageUrlWithResolutionContent(ImageUrl imageUrl, Pair<Integer, Integer> imgResolution) {
    super(imageUrl);
    this.imageResolution = imgResolution;
  }

}
