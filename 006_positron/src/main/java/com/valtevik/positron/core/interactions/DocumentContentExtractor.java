package com.valtevik.positron.core.interactions;

import javax.swing.text.BadLocationException;

/**
 * Extracts textual information from a document starting around the caret position.
 * 
 */
public interface DocumentContentExtractor {
  
  /**
   * Computes the user input from the document starting from the specified 
   * selection start offset to the selection end offset (only if not empty).
   * 
   * @param selectionStartOffset The start offset of the selection in the document.
   * @param selectionEndOffset The end offset of the selection in the document.
   * @return The user input extracted from the document, or an appropriate 
   *	         result based on the selection. An empty string is returned
   *	         if no caret was found.
   * @throws BadLocationException if the offsets are out of the bounds of the document.
   */
  String computeUserInputFromDocument(int selectionStartOffset , int selectionEndOffset) throws BadLocationException;
  
  /**
   * Computes the prompt text from the document starting from the given 
   * caret offset. The prompt text is extracted by retrieving the content 
   * from the caret position to the end of the document.
   * 
   * @param caretOffset  The position in the document where the caret is currently located.
   * @return The prompt text extracted from the document starting from the 
   *         caret offset, or an empty string if no valid caret is found.
   * @throws BadLocationException if the caret offset is out of the bounds of the document.
   */
  String computePromptTextFromCaret(int caretOffset) throws BadLocationException;

  /**
   * Retrieves the current context information including the usable content,
   * start offset, and end offset based on the provided parameters.
   * 
   * @param useSelectionContent <code>true</code> if the selection content should be extracted,
   *      <code>false</code> otherwise.
   * @param useCaretContent <code>true</code> if the caret content should be extracted,
   *      <code>false</code> otherwise.
   * @return An instance of {@link ContextInfo} containing the relevant context information.
   * @throws BadLocationException if the offsets are out of the bounds of the document.
   */
  ContextInfo getCurrentContextInfo(boolean useSelectionContent, boolean useCaretContent) throws BadLocationException;

  /**
   * @return The current caret offset.
   */
  int getCaretOffset();

}
