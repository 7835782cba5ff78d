/*
 * Declares the tool that searches an online help site chosen by an Oxygen Feedback token, using
 * keywords; it does not mark itself as a project-resource tool and replaces the inherited
 * enablement rule with a check for external RAG on the project helper.
 */
package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.utilities.functions.parameters.OxygenFeedbackSpecificSiteSearchKeywords;

/**
 * The signature of the function providing web help content based on a specific site identified by a token.
 *
 */
public class GetRelatedContentFromSpecificFeedbackSiteSignature implements RAGFunctionSignature {

  /**
   * False removes the RAG-for-chat requirement of the inherited isEnabled, though isEnabled is
   * overridden below anyway.
   */
  @Override
  public boolean accessesProjectResources() {
    return false;
  }
  
  @Override
  public String getName() {
    return "get_related_content_from_specific_feedback_site";
  }

  @Override
  public String getDescription() {
    // The second sentence starts with a newline, so the model sees it on its own line.
    return "This function retrieves content from a specified online help system based on given key words and an Oxygen Feedback token which selects the web site."
        + "\nYou can call this function which provides context from the online help system for the initial prompt and use its returned content with priority to compose a suitable answer.";
  }

  @Override
  public Class<?> getParameters() {
    return OxygenFeedbackSpecificSiteSearchKeywords.class;
  }
  
  /**
   * Enabled only if a helper is registered and reports external RAG on, for example helper present
   * with isExternalRagEnabled true gives true; the null check must come first or the second call
   * would throw.
   */
  @Override
  public boolean isEnabled() {
    return FunctionsAndRAGHelperProvider.getProjectRAGHelper() != null &&
        FunctionsAndRAGHelperProvider.getProjectRAGHelper().isExternalRagEnabled();
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Search in Oxygen Feedback site";
  }
}
