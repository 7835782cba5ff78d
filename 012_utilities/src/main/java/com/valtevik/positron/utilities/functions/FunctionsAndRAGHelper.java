package com.valtevik.positron.utilities.functions;

import com.valtevik.positron.utilities.exceptions.AccessDeniedException;

import java.io.IOException;
import java.util.List;

/**
 * Gives access to various types of RAG / function operations based on project
 * 
 */
public interface FunctionsAndRAGHelper {
  
  /**
   * Perform <em>similarity search</em> against project content based on provided topic query
   * 
   * @param query users query
   * @return a string representation of relevant topics from project's content
   */
  String getRelatedProjectContent(String query) throws RAGException;
  
  
  /**
   * Perform <em>similarity search</em> against web-help content based on provided topic query
   * 
   * @param query users query
   * @return a string representation of relevant topics from the web-help site
   */
  String getRelatedWebHelpContent(String query, String siteURL) throws RAGException;
  
  /**
   * @return <code>true</code> if RAG is available
   */
  boolean isRagAvailable();
  
  /**
   * 
   * @return <code>true</code> if Functions are available
   */
  boolean areFunctionsAvailable();
  
  /**
   * 
   * @return <code>true</code> if conversational RAG agent is using WebSearch discussion chat option
   */
  boolean isWebHelpRagEnabled();

  /**
   * 
   * @return <code>true</code> if external contributed RAG agent is using a discussion chat option
   */
  boolean isExternalRagEnabled();
  
  /**
   * Returns information about selected web help site
   * @return the description of the selected web help site
   */
  String getWebHelpSiteDescription();
  
  /**
   * 
   * @return <code>true</code> if predefined keywords RAG flag is enabled
   */
  boolean isReusableComponentsRagAvailable();
  
  /**
   * Checks if project has RAG is possible.<br/> Also checks the enabled flag from options
   * @return <code>true</code> if RAG is enabled
   */
  boolean isRAGEnabledForChatAndActions();
  
  /**
   * Checks if write options are enabled for query template
   * 
   * @return <code>true</code> if write is enabled
   */
  boolean isWriteEnabledForChatAndActions();
  
  /**
   * Ask confirmation for RAG functions (e.g. retrieve document from project, retrieve from web-help site, ...)<br/>
   * @return  <code>true</code> if ask for confirmation
   */
  boolean isAskConfirmationRAGFunctions(); 
  
  /**
   * Ask confirmation for Write functions
   * @return <code>true</code> if ask for confirmation
   */
  boolean isAskConfirmationWriteFunctions();
  
  
  /**
   * Returns overviews of project documents related to the query, each pairing a document URL with
   * its content summary. A failed search surfaces as RAGException.
   */
  List<DocumentOverview> getRelatedProjectResourcesOverview(String query) throws RAGException;
  /**
   * Returns the whole content of one document, and read failures propagate as IOException. This
   * signature does no access check; checkDocumentAccessPermissions is the separate call for that.
   */
  String getDocumentContent(String docURL) throws IOException;
  
  /**
   * Check if access rights to documentURL are granted.
   * Throws exception if not
   * 
   * @param documentURL     document URL
   * @param checkReadAccess request read access
   * @param checkWriteAccess  request write access
   * @throws AccessDeniedException if no rights are granted
   */
  void checkDocumentAccessPermissions(String documentURL, boolean checkReadAccess, boolean checkWriteAccess) throws AccessDeniedException;
  
  /**
   * Search for reusable components based on topic query from project's reusable components
   * 
   * @param query to perform search
   * @return the relevant reusable components from the project's content
   */
  List<RelatedReusableComponent> getRelatedReusableComponents(String query) throws RAGException;
  
  /**
   * @return true when the persistent memory store should be enabled.
   */
  boolean isPersistentMemoryStoreEnabled();
}
