package com.valtevik.positron.api.connector.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.ToString;

/**
 * The URL of an image part, written as <code>{"url":…}</code>. The URL may be a data URL holding
 * the Base64 image.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
public class ImageUrl {

  /**
   * The URL.
   */
  @JsonProperty("url")
  private String url;

  /**
   * Constructor for deserialization.
   */
  public ImageUrl() {
  }

  /**
   * Constructor.
   *
   * @param url The URL.
   */
  public ImageUrl(String url) {
    this.url = url;
  }

  /**
   * @return The URL.
   */
  public String getUrl() {
    return url;
  }
}
