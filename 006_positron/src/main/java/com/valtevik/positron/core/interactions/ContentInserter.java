package com.valtevik.positron.core.interactions;

import com.valtevik.positron.utilities.json.InsertMode;

import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

/**
 * This interface models the insertion of content into a document. It allows
 * interaction with the document position, selection, and provides utility
 * methods for inserting text and retrieving document information.
 */
public interface ContentInserter extends DocumentDetailsProvider {
  
  /**
   * Inserts a string into the document at the specified position.
   * 
   * @param startOffset   The start offset (in characters) of the selection 
   *                      into which the content should be inserted.
   * @param endOffset     The end offset (in characters) of the selection. 
   *                      If startOffset and endOffset are different, this indicates 
   *                      a selected range that will be replaced by the inserted content.
   * @param suggestion    The string to be inserted into the document.
   * @param insertModes   Describes where the content is inserted relative to specified XPath expresions.
   * @param asMarkup      <code>true</code> if the suggestion should be inserted as markup content, 
   *                      <code>false</code> if it is a raw text suggestion.
   * @param deleteSelection   <code>true</code> if the current selection should be replaced by the inserted content,
   *                      <code>false</code> to append the content at the specified position without deleting the selected text.
   */
  void insert(int startOffset, int endOffset, String suggestion, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection);
  
  /**
   * Replaces the current selection in the document with the given suggestion.
   * 
   * @param suggestion    The string to be used as the replacement text.
   * @param asMarkup      <code>true</code> if the suggestion should be treated as markup content,
   *                      <code>false</code> if it is a raw text suggestion.
   * @param startOffset   The start offset (in characters) of the selection 
   *	                    into which the content should be inserted.
   * @param endOffset     The end offset (in characters) of the selection.
   */
  void replaceSelectionWithSuggestion(String suggestion, boolean asMarkup, int startOffset, int endOffset);

  /**
   * Provides access to the controller that manages the document's read-only state.
   *
   * @return the {@link ReadOnlyController} used to toggle or query the document's editability.
   */
  ReadOnlyController getReadOnlyController();

  
  /**
   * Allows the caller to clean up residual highlights added to the document.
   */
  void cleanUp();

  /**
   * Creates a document position object at the specified offset.
   * This position can be used later to track document changes.
   * 
   * @param offset         The character offset in the document where the position
   *                       should be created.
   * @return               A {@link javax.swing.text.Position} representing the
   *                       specified offset.
   * @throws BadLocationException
   */
  Position createPosition(int offset) throws BadLocationException;
  
  /**
   * Retrieves the full content of the document.
   * 
   * @return The entire document's text content as a {@link String}.
   */
  String getEntireDocumentContent();
  
  /**
   * Indicates whether the current context allows showing a preview.
   *
   * @return <code>true</code> if a preview can be shown; otherwise, <code>false</code>.
   */
  boolean allowsPreview();
  
  /**
   * Shows a preview of inserting the provided text into the document at the specified position.
   * The text is highlighted or displayed in a temporary manner to illustrate how it will appear,
   * without actually modifying the document.
   *
   * @param startOffset   The start offset (in characters) of the selection
   *                      into which the preview content should be inserted.
   * @param endOffset     The end offset (in characters) of the selection.
   *                      If startOffset and endOffset are different, this indicates
   *                      a selected range that will be replaced by the inserted content.
   * @param suggestion    The text content that should be previewed.
   * @param insertModes   Describes where the content is inserted relative to specified XPath expresions.
   * @param asMarkup      <code>true</code> if the suggestion should be inserted as markup content,
   *                      <code>false</code> if it is a raw text suggestion.
   * @param deleteSelection   <code>true</code> if the current selection should be replaced by the inserted content,
   *                      <code>false</code> to append the content at the specified position without deleting the selected text.
   */
  void previewInsert(int startOffset, int endOffset, String suggestion, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection);
  
  /**
   * Displays a preview of replacing the current selection with the specified content.
   * This method is intended to show a visual representation of the change
   * without actually applying it to the document.
   *
   * @param suggestion The replacement text that would be inserted into the document.
   * @param asMarkup   <code>true</code> if the suggestion should be inserted as markup content,
   *                   <code>false</code> if it is a raw text suggestion.
   */
  void previewReplaceSelectionWithSuggestion(String suggestion, boolean asMarkup, int startOffset, int endOffset);
  
  
  /**
   * Returns the starting position of the current selection in the document.
   *
   * @return the start offset of the selection, or the caret position if no selection exists
   */
  int getSelectionStart();

  /**
   * Returns the ending position of the current selection.
   *
   * @return the end offset of the selection, or the caret position if no selection exists
   */
  int getSelectionEnd();
}
