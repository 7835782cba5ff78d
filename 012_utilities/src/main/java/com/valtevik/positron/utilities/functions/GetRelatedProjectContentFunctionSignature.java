/*
 * Declares the keyword search over the user's local project, taking SearchKeywords; it is offered
 * only when RAG is enabled for chat and actions and the helper also reports a RAG index available.
 */
package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.utilities.functions.parameters.SearchKeywords;

/**
 * The signature of the function that searches for project resources based on a given term.
 */
public class GetRelatedProjectContentFunctionSignature implements RAGFunctionSignature {
	
	@Override
  public String getName() {
		return "get_related_content_from_project";
	}

	@Override
  public String getDescription() {
		return "This function retrieves content from the user's local project based on given key words. "
		    + "You can call this function which provides context from the user's project for the initial "
		    + "prompt and use its returned content with priority to compose a suitable answer.";
	}

	@Override
  public String getUIDecriptionForChatMessage() {
		return "Search for content in project";
	}

	@Override
  public Class<?> getParameters() {
		return SearchKeywords.class;
	}

  @Override
  public boolean isEnabled() {
    // The super call already requires a helper with RAG enabled for chat; for example RAG enabled
    // but isRagAvailable false still yields false, since both helper conditions must hold.
    return RAGFunctionSignature.super.isEnabled()
        && FunctionsAndRAGHelperProvider.getProjectRAGHelper() != null
        && FunctionsAndRAGHelperProvider.getProjectRAGHelper().isRagAvailable();
  }
}
