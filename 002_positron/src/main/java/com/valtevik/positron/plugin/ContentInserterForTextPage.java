/*
 * Applies completion text to a plain Swing text document. insert optionally deletes the given
 * range, inserts the string at the lower offset, moves the caret past it and paints a yellow
 * highlight over it. The caret listener registered in the constructor removes that highlight on
 * the user's next caret move, and cleanUp removes both the highlight and the listener. Markup
 * flags and insert modes are ignored here, and context, caret and full text are read directly from
 * the component and document. The preview methods do nothing, which matches allowsPreview
 * returning false.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.utilities.json.InsertMode;

import java.net.URL;
import java.util.List;
import java.util.Optional;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.view.graphics.Color;
import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;

/**
 * Inserter for text page.
 */
public class ContentInserterForTextPage implements ContentInserter {

  private static final Logger logger = LoggerFactory.getLogger(ContentInserterForTextPage.class);
  
  private Document document;
  private JTextComponent textComponent;
  private String contentType;
  private ReadOnlyController readOnlyController;
  private DocumentTypeInformation dtInfo;
  /**
   * Set only by addHighlight, so it stays null until the first insertion, and
   * removeInsertionHighlight does nothing before then.
   */
  private Highlighter highlighter;
  /**
   * Tag of the most recent insertion highlight only; an older tag is overwritten after the caret
   * move at insertion has already removed its highlight.
   */
  private Object insertionHighlight;

  /*
   * The caret listener used to remove the insertion highlight when the caret offset is changed.
   */
  private CaretListener caretListener = new CaretListener() {
    @Override
    public void caretUpdate(CaretEvent e) {
      // Runs on every caret move, whether it comes from typing, clicking or the insertion itself.
      removeInsertionHighlight();
    }
  };
  private URL editorLocation;

  
  /**
   * Constructor
   * @param document            Document.
   * @param textComponent       Text component.
   * @param dtInfo              Document type information.
   * @param contentType         Content type.
   * @param editorLocation      Editor location.
   * @param readOnlyController  Read only controller.
   */
  public ContentInserterForTextPage(Document document, JTextComponent textComponent, DocumentTypeInformation dtInfo, String contentType, URL editorLocation, ReadOnlyController readOnlyController) {
    this.document = document;
    this.textComponent = textComponent;
    this.dtInfo = dtInfo;
    this.contentType = contentType;
    this.editorLocation = editorLocation;
    this.readOnlyController = readOnlyController;
    // The listener stays attached to the component until cleanUp removes it.
    this.textComponent.addCaretListener(caretListener);
  }


  @Override
  public void insert(int startOffset, int endOffset, String toInsert, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection) {
    // A null string does nothing at all, while an empty string skips the insertion but still moves
    // focus to the component.
    if(toInsert != null) {
      if(!toInsert.isEmpty()) {
        insertAsText(startOffset, endOffset, toInsert, deleteSelection);
      }
      textComponent.requestFocus();
    }
  }


  /**
   * Insert the new content in the document.
   * @param startOffset Start offset.
   * @param endOffset   End offset.
   * @param toInsert The text to insert.
   * @param deleteSelection  <code>true</code> to delete existing selection.
   */
  private void insertAsText(int startOffset, int endOffset, String toInsert, boolean deleteSelection) {
    logger.debug("Insert as text {}", toInsert);
    if(toInsert != null && !toInsert.isEmpty()) {
      try {
        if(deleteSelection) {
          clearSelection(startOffset, endOffset);
          // After the deletion, the text that followed the range shifts down, so the insert point
          // is the lower offset. For example, start 10 and end 4 remove six characters from 4, and
          // the text is inserted at 4. Without deleteSelection, startOffset is used as given.
          startOffset = Math.min(startOffset, endOffset);
        }
        document.insertString(startOffset, toInsert, null);
        // Moving the caret fires the listener, which removes the previous insertion highlight.
        // Because this runs before addHighlight, the new highlight survives until the next caret
        // move.
        textComponent.setCaretPosition(startOffset + toInsert.length());
        // Highlight fragment.
        addHighlight(startOffset, startOffset + toInsert.length());
      } catch (BadLocationException e) {
        logger.error(e.getMessage(), e);
      }
    }
    logger.debug("Inserted!");
  }

  /**
   * Add a highlight over the inserted content.
   * @param startOffset Start offset.
   * @param endOffset   End offset.
   */
  private void addHighlight(int startOffset, int endOffset) {
    // The workspace color is copied component by component into an AWT color, because the Swing
    // painter takes java.awt.Color.
    Color oxyColor = Color.COLOR_PASTE_HIGHLIGHT_YELLOW;
    java.awt.Color highlightColor = new java.awt.Color(
        oxyColor.getRed(),
        oxyColor.getGreen(),
        oxyColor.getBlue(),
        oxyColor.getAlpha());
    // Stored here so that removeInsertionHighlight later uses the same highlighter that issued the
    // tag.
    highlighter = textComponent.getHighlighter();
    try {
      insertionHighlight = highlighter.addHighlight(startOffset, endOffset, new DefaultHighlighter.DefaultHighlightPainter(highlightColor));
    } catch (BadLocationException e) {
      // A bad range only means there is no highlight; the inserted text stays in place.
      logger.debug(e.getMessage(), e);
    }
  }

  /**
   * Clear any selection present.
   * @param startOffset Start offset.
   * @param endOffset   End offset.
   * @throws BadLocationException
   */
  private void clearSelection(int startOffset, int endOffset) throws BadLocationException {
    if(startOffset != endOffset) {
      // The swap lets a backward range remove the right span; for example, 10 and 4 remove offsets
      // 4 through 9.
      if(endOffset < startOffset) {
        int tmp = endOffset;
        endOffset = startOffset;
        startOffset = tmp;
      }
      document.remove(startOffset, endOffset - startOffset);
    }
  }
  
  
  @Override
  public void replaceSelectionWithSuggestion(String suggestion, boolean asMarkup, int startOffset, int endOffset) {
    // Always deletes the range first. asMarkup is passed on, but insert ignores it, so the
    // suggestion is always inserted as plain text.
    this.insert(
        startOffset, 
        endOffset, 
        suggestion, 
        null, 
        true,
        true);
  }


  @Override
  public ContextInfo getCurrentContextInfo(boolean shouldContainMarkup, boolean fallbackOnDoc) {
    // Uses the component's live selection, not offsets passed in, and ignores shouldContainMarkup
    // because the page holds the raw source.
    int selStart = textComponent.getSelectionStart();
    int selEnd = textComponent.getSelectionEnd();
    /* If there is no selection and the fallback is requested, then retrieve the content
     * of the entire document.  
     */
    if ((fallbackOnDoc && selStart == selEnd)) {
      selStart = 0;
      // The fallback spans the whole document, from offset 0 to its length.
      selEnd = textComponent.getDocument().getLength();
    }
    
    try {
      return new ContextInfo(textComponent.getDocument().getText(selStart, selEnd - selStart), selStart, selEnd);
    } catch (BadLocationException e) {
      logger.error(e.getMessage(), e);
    }
    // On a bad range, this returns empty text with the same offsets, so callers get an object
    // whose isEmpty is true instead of null.
    return new ContextInfo("", selStart, selEnd);
  }


  @Override
  public int getCaretOffset() {
    // The selection end, the larger of dot and mark, stands for the caret, the same choice the
    // Author page inserter makes.
    return textComponent.getSelectionEnd();
  }


  @Override
  public Optional<String> getContentType() {
    return Optional.ofNullable(contentType);
  }
  
  @Override
  public ReadOnlyController getReadOnlyController() {
    return this.readOnlyController;
  }
  
  
  @Override
  public Optional<String> getDocumentTypeName() {
    Optional<String> toRet = Optional.empty();
    if (dtInfo != null) {
      toRet = Optional.ofNullable(dtInfo.getName());
    }
    return toRet;
  }
  
  @Override
  public void cleanUp() {
    removeInsertionHighlight();
    // After this call, later highlights are no longer removed by caret moves.
    textComponent.removeCaretListener(caretListener);
  }
  
  /**
   * Remove an existing insertion highlight, if there is one.
   */
  private void removeInsertionHighlight() {
    if(highlighter != null && insertionHighlight != null) {
      highlighter.removeHighlight(insertionHighlight);
    }
  }

  @Override
  public Position createPosition(int offset) throws BadLocationException {
    return document.createPosition(offset);
  }

  @Override
  public String getEntireDocumentContent() {
    try {
      return document.getText(0, document.getLength());
    } catch (BadLocationException e) {
      logger.error(e.getMessage(), e);
      // Null instead of partial text tells callers that reading failed.
      return null;
    }
  }

  @Override
  public boolean allowsPreview() {
    return false;
  }

  @Override
  public void previewInsert(int startOffset, int endOffset, String toInsert, List<InsertMode> insertModes, boolean asMarkup, boolean deleteSelection) {
    // NOP.
  }

  @Override
  public void previewReplaceSelectionWithSuggestion(String suggestion, boolean interpretingCompletionAsMarkup, int startOffset, int endOffset) {
    // NOP
  }

  @Override
  public String getEditorLocation() {
    return editorLocation != null ? editorLocation.toString() : null;
  }
}
