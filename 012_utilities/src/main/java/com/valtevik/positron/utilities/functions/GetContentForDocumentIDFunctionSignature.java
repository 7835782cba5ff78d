/*
 * Describes a chat function that fetches a whole document by ID and takes a DocumentID as its
 * arguments; whether it is available depends on the project RAG helper, which is checked afresh on
 * each call.
 */
package com.valtevik.positron.utilities.functions;

public class GetContentForDocumentIDFunctionSignature implements RAGFunctionSignature {

  @Override
  public String getName() {
    return "get_content_for_document_id";
  }

  @Override
  public String getDescription() {
    return "This function retrieves the entire content of a document identified by an ID value. Cost of calling this function: high.";
  }

  @Override
  public Class<?> getParameters() {
    return DocumentID.class;
  }

  @Override
  public boolean isEnabled() {
    // The helper is looked up twice; if it is null, the function is reported as disabled instead
    // of throwing.
    return ProjectRAGHelperProvider.getProjectRAGHelper() != null && ProjectRAGHelperProvider.getProjectRAGHelper().isRagAvailable();
  }
  
  @Override
  public String getUIDecriptionForChatMessage() {
    return "Retrieving document content from project.";
  }

  @Override
  public boolean isEnabledInChatSessios() {
    // Chat use needs both general availability and the helper's chat flag; action use works the
    // same way with its own flag.
    return isEnabled() && ProjectRAGHelperProvider.getProjectRAGHelper() != null && ProjectRAGHelperProvider.getProjectRAGHelper().isRAGEnabledInChat();
  }

  @Override
  public boolean isEnabledForActionUsage() {
    return isEnabled() && ProjectRAGHelperProvider.getProjectRAGHelper() != null && ProjectRAGHelperProvider.getProjectRAGHelper().isRAGEnabledForActions();
  }
}
