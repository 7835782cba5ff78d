package com.valtevik.positron.core.tools;

import com.valtevik.positron.utilities.functions.ChatFunctionSignature;

/**
 * Write (tool call function) request was disabled by the user.
 *
 */
public class WriteDisabledException extends RAGDisabledException {
  
  /**
   * Constructor.
   * 
   * @param functionSignature The function signature.
   * @param serializeArguments The arguments.
   */
  public WriteDisabledException(ChatFunctionSignature functionSignature, String serializeArguments) {
    // Extending RAGDisabledException lets the same catch blocks handle declined write calls.
    super(functionSignature, serializeArguments);
  }

}
