/*
 * Exposes the validate-document signature over the shared flexible validation flow, where a URL
 * and content given in the arguments take precedence over the current editor.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.ValidateDocumentFunctionSignature;

/**
 * Validate document executor.
 *
 */
public class ValidateDocumentFunctionExecutor extends ValidateDocumentFlexibleFunctionExecutor {

  /**
   * Function signature.
   */
  private ValidateDocumentFunctionSignature functionSignature = new ValidateDocumentFunctionSignature();
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ChatFunctionSignature getFunctionSignature() {
    // Returns the single signature instance created with this executor.
    return functionSignature;
  }
  
}
