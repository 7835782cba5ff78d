/*
 * Declares the keyword search over the user's WebHelp site, taking SearchKeywords; the description
 * is built on each call and can include the site description from the project helper, and
 * enablement depends only on the helper's WebHelp RAG flag.
 */
package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.utilities.functions.parameters.SearchKeywords;

/**
 * The signature of the function providing web help content.
 *
 */
public class GetRelatedWebHelpContentFunctionSignature implements RAGFunctionSignature {

  @Override
  public boolean accessesProjectResources() {
    return false;
  }
  
  @Override
  public String getName() {
    return "get_related_content_from_webhelp";
  }

  @Override
  public String getDescription() {
    // Built fresh on every call, so a site description set on the helper after startup shows up
    // the next time the description is read.
    String description = "This function retrieves content from the user's online help system based on given key words. "
        + "You can call this function which provides context from the user's online help system for the initial prompt "
        + "and use its returned content with priority to compose a suitable answer.";
    
    // No helper leaves the base text unchanged.
    FunctionsAndRAGHelper helper = FunctionsAndRAGHelperProvider.getProjectRAGHelper();
    if (helper != null) {
      String whDescr = helper.getWebHelpSiteDescription();
      // Null, empty or whitespace-only descriptions are skipped, so "  " adds nothing while
      // "Product docs" appends " Description of the site: Product docs".
      if (whDescr != null && ! whDescr.trim().isEmpty()) {
        description += " Description of the site: " + whDescr;
      }
    }
    
    return description;
  }

  @Override
  public Class<?> getParameters() {
    return SearchKeywords.class;
  }
  
  @Override
  public boolean isEnabled() {
    // Overrides the inherited rule completely, so the RAG-for-chat flag is not consulted; only a
    // present helper with WebHelp RAG enabled counts.
    return FunctionsAndRAGHelperProvider.getProjectRAGHelper() != null &&
        FunctionsAndRAGHelperProvider.getProjectRAGHelper().isWebHelpRagEnabled();
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Search in WebHelp";
  }
}
