/*
 * Binds the validate-current-document signature to the shared validation flow, which takes the URL
 * and content from the current editor in the main editing area unless the call arguments supply
 * them.
 */
package com.valtevik.positron.core.tools;

import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.ValidateCurrentDocumentFunctionSignature;

/**
 * Validate current document executor.
 *
 */
public class ValidateCurrentDocumentFunctionExecutor extends ValidateDocumentFlexibleFunctionExecutor {

  /**
   * Function signature.
   */
  private ValidateCurrentDocumentFunctionSignature functionSignature = new ValidateCurrentDocumentFunctionSignature();
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ChatFunctionSignature getFunctionSignature() {
    // The same signature instance, created with this executor, is returned on every call.
    return functionSignature;
  }
  
}
