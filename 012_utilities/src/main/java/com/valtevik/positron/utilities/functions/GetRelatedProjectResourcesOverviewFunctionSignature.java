/*
 * Declares the keyword search that returns JSON overviews of matching project resources, steering
 * the model to fetch full content per resource with a follow-up tool; enablement needs RAG enabled
 * for chat and actions plus an available RAG index.
 */
package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.utilities.functions.parameters.SearchKeywords;

/**
 * The signature of the function that searches for project resources based on a given term.
 */
public class GetRelatedProjectResourcesOverviewFunctionSignature implements RAGFunctionSignature {
	
	@Override
  public String getName() {
		return "get_related_resources_overview_from_project";
	}

	@Override
  public String getDescription() {
		// The quoted name must stay equal to the name returned by
		// GetContentForDocumentURLFunctionSignature, or the model will ask for a tool that does
		// not exist.
		return "Retrieves (in JSON format) a set of resources from the user's local project based on given key words. "
		    + "For each resource which has an overview that best matches the keywords in the current context "
		    + "you can call the 'get_content_for_document_url' function "
		    + "in order to obtain the entire content of the resource URL. Cost of calling this function: medium.";
	}

	@Override
  public String getUIDecriptionForChatMessage() {
		return "Search in project";
	}

	@Override
  public Class<?> getParameters() {
		return SearchKeywords.class;
	}

  @Override
  public boolean isEnabled() {
    // Same rule as the project-content search: the default RAG-for-chat check plus a non-null
    // helper whose isRagAvailable returns true.
    return RAGFunctionSignature.super.isEnabled()
        && FunctionsAndRAGHelperProvider.getProjectRAGHelper() != null
        && FunctionsAndRAGHelperProvider.getProjectRAGHelper().isRagAvailable();
  }
}
