package com.valtevik.positron.core.positron.functions;

import com.valtevik.positron.utilities.json.AIActionComplexDetails;

import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.StructuredQName;

/**
 * Base class for the XPath functions used for communication to OpenAI.
 * 
 */
public abstract class OpenAIFunctionBase extends ExtensionFunctionDefinition {

  private static final String AI_PREFIX = "ai";
  private static final String AI_FUNCTIONS_NS = "http://www.valtevik.com/ai/function";
  /**
   * This executor is shared by every function instance. setOpenAiFunctionExecutor must be called
   * before any function is evaluated, because call bodies use it directly.
   */
  protected static OpenAIFunctionExecutor openAiFunctionExecutor;

  /**
   * The OpenAI action configuration details.
   */
  protected final AIActionComplexDetails details;

  /**
   * The structure QName of the function.
   */
  private final StructuredQName structuredQName;

  /**
   * The AI functions manager.
   */
  protected final OpenAIFunctionsManager aiFunctionsManager;

  /**
   * Constructor.
   * 
   * @param functionName The function name.
   */
  protected OpenAIFunctionBase(String functionName) {
    // Functions are exposed in the ai namespace, for example ai:verify-content.
    structuredQName = new StructuredQName(AI_PREFIX, AI_FUNCTIONS_NS, functionName);
    // Each function instance builds its own manager, which reads the JSON resource again.
    aiFunctionsManager = new OpenAIFunctionsManager();
    details = loadActionDetatils(functionName);
  }

  @Override
  public StructuredQName getFunctionQName() {
    return structuredQName;
  }

  /**
   * Set the Executor that runs the function when it is called by the processor.
   * 
   * @param openAiFunctionExecutor The executor.
   */
  public static void setOpenAiFunctionExecutor(OpenAIFunctionExecutor openAiFunctionExecutor) {
    OpenAIFunctionBase.openAiFunctionExecutor = openAiFunctionExecutor;
  }

  /**
   * Load the action details.
   * 
   * @param functionName The function name.
   * 
   * @return The details.
   */
  private AIActionComplexDetails loadActionDetatils(String functionName) {
    // Yields null when no entry has this id. If several entries share the id, the first one wins.
    return aiFunctionsManager.getCompletionFunctionsDetails().stream()
        .filter(d -> d.getId().equals(functionName))
        .findFirst()
        .orElse(null);
  }
}
