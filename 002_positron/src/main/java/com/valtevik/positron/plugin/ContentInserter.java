package com.valtevik.positron.plugin;

import com.valtevik.positron.core.positron.DocumentDetailsProvider;
import com.valtevik.positron.utilities.json.InsertMode;

import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

/**
 * Underlying API for inserting text.
 */
public interface ContentInserter extends DocumentDetailsProvider {
  
  /**
   * Insert text.
   * 
   * @param startOffset      Start offset.
   * @param endOffset        End offset.
   * @param toInsert         Text to insert,
   * @param insertModes      Insert modes.
   * @param asMarkup         <code>true</code> if the text is XML.
   * @param deleteSelection  <code>true</code> to delete existing selection.
   */
  void insert(int startOffset, int endOffset, String toInsert, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection);
  
  
  /**
   * Preview insert.
   * 
   * @param startOffset      Start offset.
   * @param endOffset        End offset.
   * @param toInsert         Text to insert,
   * @param insertModes      Insert modes.
   * @param asMarkup         <code>true</code> if the text is XML.
   * @param deleteSelection  <code>true</code> to delete existing selection.
   */
  void previewInsert(int startOffset, int endOffset, String toInsert, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection);

  
  /**
   * Replace the current selection with the given suggestion
   * @param suggestion  The suggestion.
   * @param asMarkup    <code>true</code> if the text is XML.
   * @param startOffset Start offset of the current selection.
   * @param endOffset   End offset of the current selection.
   */
  void replaceSelectionWithSuggestion(String suggestion, boolean asMarkup, int startOffset, int endOffset);

  /**
   * Preview replace the current selection with the given suggestion
   * @param suggestion                      The suggestion.
   * @param interpretingCompletionAsMarkup  <code>true</code> if the text is XML.
   * @param startOffset                     Start offset of the current selection.
   * @param endOffset                       End offset of the current selection.
   */
  void previewReplaceSelectionWithSuggestion(String suggestion, boolean interpretingCompletionAsMarkup, int startOffset, int endOffset);

  /**
   * 
   * @param shouldContainMarkup <code>true</code> if the text is XML..
   * @param fallbackOnDoc           <code>true</code> to get entire text content if no selection is available.
   * @return Information about the current text selected.
   */  
  ContextInfo getCurrentContextInfo(boolean shouldContainMarkup, boolean fallbackOnDoc);
  
  /**
   * @return Current caret position.
   */
  int getCaretOffset();

  /**
   * @return Read only controller.
   */
  ReadOnlyController getReadOnlyController();
  
  
  /**
   * Clean-up
   */
  void cleanUp();
  
  /**
   * Creates a Position.
   * 
   * @param offset Offset.
   * 
   * @return The created Position.
   * 
   * @throws BadLocationException
   */
  public Position createPosition(int offset) throws BadLocationException;
  
  /**
   * Get the entire text content of the document.
   * 
   * @return The entire text content of the document. Null if any error occurs.
   */
  String getEntireDocumentContent();
  

  /**
   * @return <code>true</code> if preview is allowed for this insert implementation (only applies
   * when inserting with markup). 
   */
  boolean allowsPreview();
}
