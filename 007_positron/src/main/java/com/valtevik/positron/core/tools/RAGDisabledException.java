package com.valtevik.positron.core.tools;

import com.valtevik.positron.utilities.functions.ChatFunctionSignature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exception to be thrown when a certain function is disabled via the RAG configuration
 * 
 */
public class RAGDisabledException extends CannotExecuteFunctionException {
  /**
   * Logger.
   */
  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(RAGDisabledException.class);

  /**
   * Constructor.
   * 
   * @param functionSignature Function meta-data.
   * @param serializeParameters Function serialized parameters.
   */
  public RAGDisabledException(ChatFunctionSignature functionSignature, String serializeParameters) {
    // No action name mapper is passed, so an invoke-action call shows its raw action ID in the
    // message.
    super(ParamsDescriptionUtil.getUIFunctionCallWithParamsDescription(functionSignature, serializeParameters, null), true);
  }

  @Override
  public String getMessage() {
    // The prefix is added on every call. The underlying text is fixed at construction.
    return "Access denied for function: " + super.getMessage();
  }
  
  /**
   * 
   * @return An alternative message to be display when ask access to a function is set.
   */
  public String getAskAccessMessage() {
    // This builds on the base message, so the result never contains the "Access denied" prefix.
    return "Access requested for function: " + super.getMessage();
  }
}
