package com.valtevik.positron.functions;

import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.StructuredQName;

/**
 * Base for the Saxon extension functions bound to the "ai" prefix and namespace. Subclasses supply
 * only the local name.
 */
public abstract class AIFunctionBase extends ExtensionFunctionDefinition {
  private static final String AI_PREFIX = "ai";
  private static final String AI_FUNCTIONS_NS = "http://www.valtevik.com/ai/function";
  
  /**
   * The executor.
   */
  protected static SaxonAIFunctionExecutor aiFunctionExecutor;

  /**
   * The custom function qualified name.
   */
  private final StructuredQName structuredQName;

  protected AIFunctionBase(String functionName) {
    // Set the custom function namespace and name.
    this.structuredQName = new StructuredQName(AI_PREFIX, AI_FUNCTIONS_NS, functionName);
  }

  @Override
  public StructuredQName getFunctionQName() {
    return structuredQName;
  }
  
  //static methods

  /**
   * Sets the OpenAI function executor.
   * @param openAiFunctionExecutor The OpenAI function executor.
   */
  public static void setOpenAiFunctionExecutor(SaxonAIFunctionExecutor openAiFunctionExecutor) {
    // The executor is static, so every ai function shares it. It must be set before any function
    // is evaluated, because the call sites use it without a null check.
    aiFunctionExecutor = openAiFunctionExecutor;
  }

}
