package com.valtevik.positron.core.positron.functions;

import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.StructuredQName;

/**
 * Superclass for AI functions.
 *
 */
public abstract class AIFunctionBase extends ExtensionFunctionDefinition {

  /**
   * The prefix used by the function.
   */
  private static final String AI_PREFIX = "ai";
  /**
   * The namespace where the functions will be put.
   */
  private static final String AI_FUNCTIONS_NS = "http://www.valtevik.com/ai/function";
  /**
   * AI function executor. 
   */
  protected static AIFunctionExecutor aiFunctionExecutor;
  
  /**
   * Function's qualified name.
   */
  private final StructuredQName structuredQName;
  
  /**
   * Constructor
   * @param functionName the function name.
   */
  protected AIFunctionBase(final String functionName) {
    // Every function lands in the ai namespace under the ai prefix, e.g. ai:verify-content for
    // AIVerifyContentFunction.
    this.structuredQName = new StructuredQName(AI_PREFIX, AI_FUNCTIONS_NS, functionName);
  }

  @Override
  public StructuredQName getFunctionQName() {
    return structuredQName;
  }
  
  /**
   * Shared by all subclasses. It must be set before any function is evaluated, because calls
   * dereference it without a null check.
   */
  public static void setOpenAiFunctionExecutor(final AIFunctionExecutor openAiFunctionExecutor) {
    AIFunctionBase.aiFunctionExecutor = openAiFunctionExecutor;
  }
}
