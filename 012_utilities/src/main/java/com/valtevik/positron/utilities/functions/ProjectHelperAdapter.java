/*
 * Implements every FunctionsAndRAGHelper method with an inert result, so a subclass overrides only
 * what it supports; used as-is, every flag is false and every lookup returns null, which disables
 * the signatures that test those flags.
 */
package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.utilities.exceptions.AccessDeniedException;

import java.io.IOException;
import java.util.List;

/**
 * Adapter for {@link FunctionsAndRAGHelper} with empty default implementations.
 */
public class ProjectHelperAdapter implements FunctionsAndRAGHelper {

  /**
   * Empty constructor
   */
  public ProjectHelperAdapter() {
  }

  /**
   * Null, not an empty string, so callers must handle null content.
   */
  @Override
  public String getRelatedProjectContent(String keywords)
      throws RAGException {
    return null;
  }
  
  @Override
  public String getRelatedWebHelpContent(String imposedSiteToken, String keywords)
      throws RAGException {
    return null;
  }
  
  /**
   * False disables the project-content and resource-overview tools, whose isEnabled requires RAG
   * to be available.
   */
  @Override
  public boolean isRagAvailable() {
    return false;
  }

  /**
   * False disables the WebHelp search tool.
   */
  @Override
  public boolean isWebHelpRagEnabled() {
    return false;
  }

  @Override
  public boolean isReusableComponentsRagAvailable() {
    return false;
  }
  
  /**
   * False makes the default RAGFunctionSignature.isEnabled return false for every tool that
   * accesses project resources.
   */
  @Override
  public boolean isRAGEnabledForChatAndActions() {
    return false;
  }
  
  @Override
  public boolean isWriteEnabledForChatAndActions() {
    return false;
  }

  @Override
  public boolean isAskConfirmationRAGFunctions() {
    return false;
  }

  /**
   * Null rather than an empty list; callers iterating the result must check for null.
   */
  @Override
  public List<DocumentOverview> getRelatedProjectResourcesOverview(String keywords)
      throws RAGException {
    return null;
  }

  @Override
  public String getDocumentContent(String docURL) throws IOException {
    return null;
  }

  @Override
  public List<RelatedReusableComponent> getRelatedReusableComponents(String keywords) throws RAGException {
    return null;
  }

  @Override
  public boolean isAskConfirmationWriteFunctions() {
    return false;
  }

  /**
   * Null here means the WebHelp tool description gets no site description appended.
   */
  @Override
  public String getWebHelpSiteDescription() {
    return null;
  }

  /**
   * False disables the Feedback-site search tool.
   */
  @Override
  public boolean isExternalRagEnabled() {
    return false;
  }

  /**
   * Does nothing and never throws, so every document passes the access check.
   */
  @Override
  public void checkDocumentAccessPermissions(String docURL, boolean isCurrentEditedDocument, boolean forceSkipAiIgnoreChecks) throws AccessDeniedException {
    
  }

  @Override
  public boolean areFunctionsAvailable() {
    return false;
  }

  @Override
  public boolean isPersistentMemoryStoreEnabled() {
    return false;
  }
}
