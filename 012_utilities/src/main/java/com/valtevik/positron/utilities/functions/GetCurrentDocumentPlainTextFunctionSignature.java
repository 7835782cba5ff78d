/*
 * Declares the markup-free variant of the current-document tool, with the same description as the
 * marked-up one but a different name and no arguments; it is always enabled because it does not
 * touch project resources.
 */
package com.valtevik.positron.utilities.functions;

/**
 * Read full document (no markup) function signature.
 */
public class GetCurrentDocumentPlainTextFunctionSignature implements RAGFunctionSignature {
  
  @Override
  public String getName() {
    return "get_current_document_plain_text_content";
  }
  
  @Override
  public String getDescription() {
    return "The function is designed to retrieve the complete document when the USER supplied text is unclear or "
        + "lacks sufficient context. The returned document's purpose is solely to provide context for the "
        + "initial text. This function should be invoked only when absolutely necessary.";
  }
  
  @Override
  public Class<?> getParameters() {
    // A null parameter class marks a tool that takes no arguments.
    return null;
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Read current document (no markup)";
  }

  /**
   * False here bypasses the RAG-helper check in the inherited isEnabled, so the tool is always
   * enabled.
   */
  @Override
  public boolean accessesProjectResources() {
    return false;
  }
}
