/*
 * Declares the parameterless chat function that validates the current document's content and
 * reports each problem as JSON with its location and severity.
 */
package com.valtevik.positron.utilities.functions;

/**
 * The signature for the validate_current_document function.
 */
public class ValidateCurrentDocumentFunctionSignature implements ChatFunctionSignature {

  @Override
  public String getName() {
    return "validate_current_document";
  }

  @Override
  public String getDescription() {
    return "Validate the current document's content and report error messages in JSON format if problems are encountered. "
        + "Each error message has location information and severity.";
  }

  @Override
  public Class<?> getParameters() {
    return null;
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Validate current document";
  }

  /**
   * Enablement depends only on a ValidateContentHelper being registered on
   * ValidateContentHelperProvider; the inherited default check is not consulted.
   */
  @Override
  public boolean isEnabled() {
    return ValidateContentHelperProvider.getValidateContentHelper() != null;
  }
}
