/*
 * Declares a no-argument, low-cost tool that returns the text around the caret or the current
 * selection with nearby lines; it is always enabled because it does not touch project resources.
 */
package com.valtevik.positron.utilities.functions;

/**
 * Get text around caret function signature.
 */
public class GetTextAroundCaretFunctionSignature implements RAGFunctionSignature {
  
  @Override
  public String getName() {
    return "get_content_around_caret";
  }
  
  @Override
  public String getDescription() {
    return "Gets text before and after the caret, usually the current paragraph or if you have a selection, " +
        "the selection and the lines below and above it. Cost of calling this function: low.";
  }
  
  @Override
  public Class<?> getParameters() {
    // No arguments: the caret position comes from the editor, not from the model.
    return null;
  }

  @Override
  public String getUIDecriptionForChatMessage() {
    return "Get additional context information from the current document";
  }

  /**
   * Bypasses the inherited RAG-helper check, so the tool is always enabled.
   */
  @Override
  public boolean accessesProjectResources() {
    return false;
  } 
}
