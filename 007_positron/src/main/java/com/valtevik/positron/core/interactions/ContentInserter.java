package com.valtevik.positron.core.interactions;

import com.valtevik.positron.utilities.json.InsertMode;

import java.io.Reader;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

/**
 * Content inserter built by the each editor to give the plug-in a way to insert generated content in
 * the edited document.
 */
public interface ContentInserter extends DocumentDetailsProvider {

  /**
   * Insert the selection between startOffset and endOffset.
   * 
   * @param startOffset Start insert offset.
   * @param endOffset End insert offset.
   * @param content The content to insert.
   * @param insertModes The insert modes and other insertion details.
   * @param asMarkup If should be added as markup.
   * @param deleteSelection If should delete the selection in the document.
   * 
   * @return The start and end offset of the inserted content.
   */
  int[] insert(int startOffset, int endOffset, String content, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection, boolean isCopilotInsertion);

  /**
   * Replace the selection in document with the given content.
   * 
   * @param content to be inserted
   * @param asMarkup should be parsed to insert markup
   * @param startOffset start replace offset.
   * @param endOffset end replace offset.
   * 
   * @return The start and end offset of the inserted content.
   */
  int[] replaceSelectionWithSuggestion(String content, boolean asMarkup, int startOffset, int endOffset, boolean isCopilotReplace);
  
  /**
   * Controller which allows the assistant to mute and unmute events in the editor
   * and also to know when the editor is read only.
   * 
   * @return A {@link ReadOnlyController}.
   */
  ReadOnlyController getReadOnlyController();

  /**
   * Remove any temporary highlights added by the inserter. 
   */
  void cleanUp();
  
  /**
   * Creates a position in the current content.
   * 
   * @param offset The offset.
   * @return The position.
   * @throws BadLocationException If the offset is not permitted for the current content. 
   */
  Position createPosition(int offset) throws BadLocationException;
  
  /**
   * Get the entire document content.
   * 
   * @return The entire document content.
   */
  String getEntireDocumentContent();
  
  /**
   * Do a validation of the selection and if the source can be inserted manufacture the text that will be replaced.
   * 
   * @param startOffset The selection start offset.
   * @param endOffset The selection end offset.
   * @param source The selection new content.
   * @param insertModes The insert modes and other insertion details.
   * @param asMarkup If should be added as markup.
   * @param deleteSelection If should delete the selection in the document.
   * 
   * @return <code>true</code> if the source can be inserted.
   */
  boolean previewInsert(
      int startOffset, int endOffset, String source, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection
  );
  
  /**
   * Check, before insert/replace, if the insert/replace should be done, using the editor default behaviour.
   * 
   * @param source Source to be inserted
   * @param asMarkup should be parsed to insert markup
   * @param startOffset start replace offset.
   * @param endOffset end replace offset.
   * 
   * @return <code>true</code> if the replace should be done.
   */
  boolean previewReplaceSelectionWithSuggestion(String source, boolean asMarkup, int startOffset, int endOffset);
  
  /**
   * Get the start offset for the current selection.
   * 
   * @return The start offset for the current selection.
   */
  int getSelectionStart();
  
  /**
   * Get the selection end offset.
   * 
   * @return The selection end offset, or -1
   */
  int getSelectionEnd();
  
  /**
   * Creates a Reader for editor content.
   *
   * @return The Reader.
   */
  Reader createDocumentReader();
}
