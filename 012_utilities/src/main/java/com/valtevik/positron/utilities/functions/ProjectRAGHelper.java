package com.valtevik.positron.utilities.functions;

import java.io.IOException;
import java.util.List;

/**
 * Interface to provide additional context to the AI model based on the current project.
 * <p>
 * This helper is called when the user query contains something which is not related to the 
 * currently opened file in the editor, but is related to a project resource such as a DTD or XSD schema.
 * </p>
 */
public interface ProjectRAGHelper {

  /**
   * Retrieves content related to the given user query from the current project.
   *
   * @param query The user query.
   * @return A string representing the relevant content based on semantic similarity.
   * @throws ProjectRAGException in case of a entity storage error.
   */
  String getRelatedProjectContent(String query) throws ProjectRAGException;
  
  /**
   * Retrieves content related to the given user query from the current webHelp.
   *
   * @param query The user query.
   * @param webhelpUrl WebHelp url
   * @return A string representing the relevant content based on semantic similarity.
   * @throws ProjectRAGException in case of a entity storage error.
   */
  String getRelatedWebHelpContent(String query, String webhelpUrl) throws ProjectRAGException;
  
  /**
   * Check if the RAG feature is available (completely setup and ready to provide related info).
   * 
   * @return <code>true</code> if the RAG feature is available (the DB can be queried.)
   * The RAG is available when it is not disabled, the sandbox is correct, the DB is available and so on.
   */
  boolean isRagAvailable();
  
  /**
   * @return <code>true</code> if the web-help RAG is enabled for the current project.
   */
  boolean isWebHelpRagEnabled();

  /**
   * @return <code>true</code> if the external RAG is enabled.
   */
  boolean isExternalRagEnabled();
  /**
   * @return Gets the URL to the web-help site index. Basically it is the main generated web-help URL.
   */
  String getWebHelpSiteDescription();
  
  /**
   * Are Reusable components available.
   * 
   * @return <code>true</code> if the reusable components database is available.
   */
  boolean isReusableComponentsRagAvailable();
  
  /**
   * @return <code>true</code> if the RAG feature is enabled for Chat and Actions
   */
  boolean isRAGEnabledForChatAndActions();
  
  /**
   * @return <code>true</code> if the functions write project is enabled.
   */
  boolean isWriteEnabledForChatAndActions();
  
  /**
   * @return <code>true</code> if the ask confirmation to invoke RAG functions is enabled.
   */
  boolean isAskConfirmationRAGFunctions();
  
  /**
   * @return <code>true</code> if ask confirmation to write to project is enabled.
   */
  boolean isAskConfirmationWriteFunctions();
  
  /**
   * Retrieves the content of specific document
   * @param documentUrl The URL of the document.
   * @return String which represents document content
   * @throws IOException if the document cannot be read.
   */
  String getDocumentContent(String documentUrl) throws IOException;
  
  
  /**
   * Retrieves an overview for related project documents based on the given user query.
   *
   * @param query The user query.
   * @return An List containing information about documents and their related resources based on semantic similarity.
   * @throws ProjectRAGException in case of an entity storage error.
   */
  List<DocumentOverview> getRelatedProjectResourcesOverview(String query) throws ProjectRAGException;

  /**
   * Retrieves a sorted list of relevant reusable components for the given user query,
   * ordered by similarity score in descending order.
   *
   * @param query The user query.
   * @return A List of RelatedReusableComponent objects representing related reusable components, sorted by score.
   * @throws ProjectRAGException in case of an entity storage error.
   */
  List<RelatedReusableComponent> getRelatedReusableComponents(String query) throws ProjectRAGException;

  /**
   * @return <code>true</code> when the project content may be searched in chat sessions.
   */
  boolean isRAGEnabledInChat();

  /**
   * @return <code>true</code> when the project content may be searched by actions.
   */
  boolean isRAGEnabledForActions();
}
