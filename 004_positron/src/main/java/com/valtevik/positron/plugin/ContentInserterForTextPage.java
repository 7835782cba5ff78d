/*
 * Inserts plain text into the Swing document behind a text page and marks it with a yellow
 * highlight that lasts until the caret next moves. insert optionally deletes the given range,
 * inserts at its lower offset, moves the caret past the new text and then adds the highlight. The
 * caret listener registered in the constructor and cleanUp both remove that highlight. The markup
 * flag and hint are ignored, so every insertion is plain text, and context info and caret offset
 * come straight from the component's selection.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.core.openai.json.InsertHint;

import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.view.graphics.Color;
import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;

public class ContentInserterForTextPage implements ContentInserter{
	/**
	 * Logger for logging.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ContentInserterForTextPage.class);
	/**
	 * The document in which the new text will be added.
	 */
	private Document document;
	/**
	 * Component to focus after insertion
	 */
	private JTextComponent textComponent;
	/**
	 * Specifies the type of content
	 */
	private String contentType;
	private ReadOnlyController readOnlyController;
	private DocumentTypeInformation dtInfo;
	private Highlighter highlighter;
	/**
	 * Tag returned by the highlighter; only the latest insertion's tag is kept.
	 */
	private Object insertionHighlight;
	/**
	 * Caret listener to remove the insertion highlight.
	 */
	private CaretListener caretListener = e -> removeInsertionHighlight();
	
	/**
	 * Create a content inserter for text page.
	 * 
	 * @param document            The document.
	 * @param textComponent       The text component.
	 * @param dtInfo              Document type information.
	 * @param contentType         The MIME type of the text component.
	 * @param readOnlyController  Controller for making the document read-only when necessary.
	 */
	public ContentInserterForTextPage(Document document, JTextComponent textComponent, DocumentTypeInformation dtInfo, String contentType, ReadOnlyController readOnlyController) {
		super();
		this.document = document;
		this.textComponent = textComponent;
		this.dtInfo = dtInfo;
		this.contentType = contentType;
		this.readOnlyController = readOnlyController;
		
		// The listener stays attached until cleanUp removes it.
		this.textComponent.addCaretListener(caretListener);
	}
	
	@Override
	public void insert(int startOffset, int endOffset, String toInsert, InsertHint hint, boolean asMarkup, boolean deleteSelection) {
		if (toInsert != null) {
			// Empty text inserts nothing but still refocuses the component; null does neither.
			if (!toInsert.isEmpty()) {
				insertAsText(startOffset, endOffset, toInsert, deleteSelection);
			}
			textComponent.requestFocus();
		}
		
	}
	
	private void insertAsText(int startOffset, int endOffset, String toInsert, boolean deleteSelection) {
		logger.debug("Insert as text {}", toInsert);
		if (toInsert != null && !toInsert.isEmpty()) {
			try {
				if (deleteSelection) {
					clearSelection(startOffset, endOffset);
					// The range may arrive end-first, so text goes at the lower offset: start 10
					// and end 4 remove offsets 4 to 9 and insert at 4. Without deleteSelection,
					// startOffset is used as given.
					startOffset = Math.min(startOffset, endOffset);
				}
				
				document.insertString(startOffset, toInsert, null);
				// The caret moves before the highlight is added, so when its position changes the
				// listener clears the previous highlight, not the new one.
				textComponent.setCaretPosition(startOffset + toInsert.length());
				
				addHighlight(startOffset, startOffset + toInsert.length());
			} catch (BadLocationException e) {
				logger.error(e.getMessage(), e);
			}
		}
		logger.debug("Inserted!");
	}

	private void addHighlight(int startOffset, int endOffset) {
		Color oxyColor = Color.COLOR_PASTE_HIGHLIGHT_YELLOW;
		// Converts the editor color to an AWT color, alpha included, for the Swing painter.
		java.awt.Color highlightColor = new java.awt.Color(oxyColor.getRed(), oxyColor.getGreen(), oxyColor.getBlue(), oxyColor.getAlpha());
		// Kept so removeInsertionHighlight uses the highlighter that issued the tag.
		highlighter = textComponent.getHighlighter();
		try {
			insertionHighlight = highlighter.addHighlight(startOffset, endOffset, new DefaultHighlighter.DefaultHighlightPainter(highlightColor));
		} catch (BadLocationException e) {
			// A bad range only logs, and insertionHighlight keeps its previous value.
			logger.debug(e.getMessage(), e);
		}
		
	}

	private void clearSelection(int startOffset, int endOffset) throws BadLocationException {
		if (startOffset != endOffset) {
			if (endOffset < startOffset) {
				// Swap to always be ordered.
				int tmp = endOffset;
				endOffset = startOffset;
				startOffset = tmp;
			}
			// Document.remove takes a length, so offsets 4 and 10 remove 6 characters.
			document.remove(startOffset, endOffset - startOffset);
		}
	}

	
	@Override
	public void replaceSelectionWithSuggestion(String suggestion, boolean asMarkup, int startOffset, int endOffset) {
		// insert ignores the markup flag; deleteSelection true replaces the range.
		insert(startOffset, endOffset, suggestion, null, true, true);
	}

	@Override
	public ContextInfo getCurrentContextInfo(boolean shouldContainMarkup_NOTUSED) {
		// With no selection getSelectedText returns null, so isEmpty reports this context as
		// empty.
		return new ContextInfo(textComponent.getSelectedText(), textComponent.getSelectionStart(), textComponent.getSelectionEnd());
	}

	@Override
	public int getCaretOffset() {
		// With no selection this equals the caret position.
		return textComponent.getSelectionEnd();
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public ReadOnlyController getReadOnlyController() {
		return readOnlyController;
	}

	@Override
	public DocumentTypeInformation getDocumentType() {
		return dtInfo;
	}
	
	@Override
	public void cleanUp() {
		removeInsertionHighlight();
		textComponent.removeCaretListener(caretListener);
	}

	private void removeInsertionHighlight() {
		if (highlighter != null && insertionHighlight != null) {
			highlighter.removeHighlight(insertionHighlight);
		}
	}
}
