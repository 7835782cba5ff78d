/*
 * Function arguments naming one document; docURL is required in the schema, and lineNumbering is
 * inherited from ContentParams.
 */
package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

@Data
public class DocumentURL extends ContentParams {
  
  @JsonPropertyDescription("The document URL")
  @JsonProperty(required = true)
  public String docURL;

}
