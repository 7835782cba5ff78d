/*
 * Declares the tool that returns the whole current document with its markup, intended only as
 * context when the user's text is unclear; it takes ContentParams and, because it does not touch
 * project resources, is always enabled.
 */
package com.valtevik.positron.utilities.functions;

/**
 * Read full document (markup aware) function signature.
 */
public class GetCurrentDocumentMarkedUpFunctionSignature implements RAGFunctionSignature {
  
  @Override
  public String getName() {
    return "get_current_document_marked_up_content";
  }
  
  @Override
  public String getDescription() {
    return "The function is designed to retrieve the complete document when the USER supplied text is unclear or "
        + "lacks sufficient context. The returned document's purpose is solely to provide context for the "
        + "initial text. This function should be invoked only when absolutely necessary.";
  }
  
  @Override
  public Class<?> getParameters() {
    return ContentParams.class;
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Read current document";
  }

  /**
   * Returning false makes the inherited isEnabled return true without consulting the project RAG
   * helper, so this tool stays available even when no helper is set.
   */
  @Override
  public boolean accessesProjectResources() {
    return false;
  }
}
