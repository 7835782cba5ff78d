package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.utilities.functions.parameters.SearchKeywords;

/**
 * Function signature for searching reusable content from Rag
 * 
 *
 */
public class FindSimilarReusableComponentsFunctionSignature implements RAGFunctionSignature {

  @Override
  public String getName() {
    return "find_similar_reusable_content";
  }
  
  @Override
  public String getDescription() {
    return "This function returns a list of reusable components matching the keywords.";
  }

  /**
   * Arguments are bound to SearchKeywords, whose fields also define the schema sent to the model.
   */
  @Override
  public Class<?> getParameters() {
    return SearchKeywords.class;
  }
  
  @Override
  public String getUIDecriptionForChatMessage() {
    return "Search for reusable components";
  }

  /**
   * Test if the function (and its service) is enabled or not. Some functions may be conditionally disabled. (e.g. write functions can be disabled from options)
   * @return <code>true</code> if the function (and its service) is enabled
   */
  @Override
  public boolean isEnabled() {
    // The function is disabled when no helper has been registered or when reusable-components RAG
    // is unavailable, even if the default check passes.
    FunctionsAndRAGHelper projectRAGHelper = FunctionsAndRAGHelperProvider.getProjectRAGHelper();
    return RAGFunctionSignature.super.isEnabled() && projectRAGHelper != null && projectRAGHelper.isReusableComponentsRagAvailable();
  }
}
