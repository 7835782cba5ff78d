/*
 * Holds one required document ID, described for Jackson; Lombok generates accessors, equality and
 * toString.
 */
package com.valtevik.positron.utilities.functions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

@Data
public class DocumentID {

  @JsonPropertyDescription("The document ID.")
  @JsonProperty(required = true)
  public String docId;
}
