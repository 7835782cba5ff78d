/*
 * Declares the tool that asks for a document's full content by URL, taking a DocumentURL argument;
 * because it keeps the default accessesProjectResources of true, the inherited isEnabled offers it
 * only while the project RAG helper reports RAG enabled for chat and actions.
 */
package com.valtevik.positron.utilities.functions;

/**
 * Read full document function signature.
 */
public class GetContentForDocumentURLFunctionSignature implements RAGFunctionSignature {
  
  @Override
  public String getName() {
    return "get_content_for_document_url";
  }
  
  @Override
  public String getDescription() {
    return "Retrieve the entire content of a document identified by an URL value. Cost of calling this function: medium.";
  }
  
  @Override
  public Class<?> getParameters() {
    return DocumentURL.class;
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Read resource";
  }
}
