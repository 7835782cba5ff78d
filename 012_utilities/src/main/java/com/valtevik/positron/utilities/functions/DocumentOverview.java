/*
 * Pairs a document URL with a content overview for JSON exchange; unknown incoming fields are
 * ignored and null fields are omitted on output.
 */
package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Content overview of a resource
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class DocumentOverview {
  @JsonProperty
  private String documentUrl;
  
  @JsonProperty
  private String contentOverview;

  /**
   * Jackson needs this constructor to create the object before it fills the fields.
   */
  public DocumentOverview() {
    // empty
  }
  
  public DocumentOverview(String docURL, String contentOverview) {
    this.documentUrl = docURL;
    this.contentOverview = contentOverview;
  }

  @Override
  public String toString() {
    return "Doc URL " + documentUrl + " Overview: " + contentOverview;
  }
  
}
