package com.valtevik.positron.utilities.functions.parameters;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import lombok.Data;

/**
 * Properties for validating a document. Without a URL the current document is validated.
 */
@Data
public class ValidateDocumentProperties {

  @JsonPropertyDescription("The URL of the document to validate.")
  public String url;

  @JsonPropertyDescription("The content to validate in place of the saved document content.")
  public String content;
}
