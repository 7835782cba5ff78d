/*
 * Declares the chat function that validates a named document's content. Its arguments come from
 * ValidateDocumentProperties, and problems are reported as JSON with location and severity.
 */
package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.utilities.functions.parameters.ValidateDocumentProperties;

/**
 * The signature for the validate_document_content function.
 */
public class ValidateDocumentFunctionSignature implements ChatFunctionSignature {

  @Override
  public String getName() {
    return "validate_document_content";
  }

  @Override
  public String getDescription() {
    return "Validate a specified document's content and report error messages in JSON format if problems are encountered. "
        + "Each error message has location information and severity.";
  }

  @Override
  public Class<?> getParameters() {
    return ValidateDocumentProperties.class;
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Validate document";
  }

  /**
   * Like validate_current_document, this function is offered exactly when
   * ValidateContentHelperProvider holds a non-null helper, without consulting the inherited
   * default check.
   */
  @Override
  public boolean isEnabled() {
    return ValidateContentHelperProvider.getValidateContentHelper() != null;
  }
  
}
