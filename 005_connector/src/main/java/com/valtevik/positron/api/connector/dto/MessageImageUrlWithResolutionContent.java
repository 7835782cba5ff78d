package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 
 * OpenAI can handle image description requests using the image's resolution.
 * This special message is addressed to them:
 * 
 * { 
 *   "role": "user", 
 *   "content": [
 *      {
 *        "type": "image_url",
 *        "image_url": {
 *          "url": "..."
 *         },
 *         "image_resolution": {
 *            "width": 600,
 *            "height": 337
 *         }
 *     } 
 *   ]
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageImageUrlWithResolutionContent  extends MessageImageUrlContent {
  

  /**
   * <code>image_resolution</code> attribute contains the image's resolution as pair 'width' and 'height'.
   */
  @JsonProperty("image_resolution")
  private Pair<Integer, Integer> imageResolution;
  
  /**
   * Empty constructor.
   */
  public MessageImageUrlWithResolutionContent() {
    // Nothing
  }
  
  
  /**
   * Constructor.
   * 
   * @param imageUrl The image's ULR. 
   * 
   * @param imgResolution The image's resolution: width and height
   */
  public MessageImageUrlWithResolutionContent(ImageUrl imageUrl, Pair<Integer, Integer> imgResolution) {
    // Only the resolution is stored here; the URL goes to the superclass, so both end up in the
    // same JSON entry, with "image_resolution" beside "image_url".
    super(imageUrl);
    // The pair is kept as given, not copied, and a null pair is accepted.
    this.imageResolution = imgResolution;
  }

  
  /**
   * @return The image's resolution.
   */
  public Pair<Integer, Integer> getImageResolution() {
    return imageResolution;
  }


  @Override
  public String toString() {
    // The superclass text is embedded, so the image URL shows next to the resolution.
    return "MessageImageUrlWithResolutionContent(super=" + super.toString() + ", imageResolution=" + getImageResolution() + ")";
  }
}
