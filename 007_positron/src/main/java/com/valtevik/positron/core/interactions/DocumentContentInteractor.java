package com.valtevik.positron.core.interactions;

import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.tools.ContextInfoSession;
import com.valtevik.positron.utilities.json.InputContext;

import java.io.IOException;

import javax.swing.text.BadLocationException;

/**
 * Inherits getEditorLocation from EditorLocationProvider, so here it returns a URL.
 */
public interface DocumentContentInteractor extends EditorLocationProvider {

	/**
	 * Compute user input taken from document. If caret is inside a word, we take
	 * that word. If after a "." then we look for the text after the last ".".
	 * 
	 * @return The sub-string computed as user input.
	 * @throws BadLocationException when fetching the text.
	 */
	String computeUserInputFromDocument(int offset, int maxNumberOfChars) throws BadLocationException;

	/**
	 * Get the the text from the current caret position
	 * @param selectInput All the context preceding the caret selected.
	 * @return Text from the caret position and the start of the input context.
	 * @throws BadLocationException
	 */
	String computePromptTextFromCaret(int selectInput) throws BadLocationException;

	/**
	 * Get the current doc context and, if purging is enabled in the AI project, will purge doctype and processing instruction.
	 * @param applyAiIgnore true if AI ignore filters must be applied.
	 * @return The current document context extracted from the caret position.
	 * @throws BadLocationException
	 * @throws OperationCancelledByAiIgnoreException if .aiignore was matched.
	 */
	ContextInfo getCurrentContextInfo(boolean applyAiIgnore, InputContext ic) throws BadLocationException, OperationCancelledByAiIgnoreException;

	/**
	 * Get the document content and, if purging is enabled in the AI project, will purge doctype and processing instruction.
	 * @param applyAiIgnore true if AI ignore filters must be applied.
	 * @return The current document text.
	 * @throws OperationCancelledByAiIgnoreException if .aiignore was matched.
	 */
	ContextInfo getEntireDocumentContent(boolean applyAiIgnore) throws BadLocationException, OperationCancelledByAiIgnoreException;

	/**
	 * Get the current caret offset in the document.
	 * 
	 * @return The current caret offset in the document, or -1 if the editing is disabled.
	 */
	int getCaretOffset();

	/**
	 * Get the closes content section of the current caret position.
	 * @param cutToStartNode true if the start node is cut from the context.
	 * @return Current node contest info.
	 */
	ContextInfo getCurrentNodeContent(boolean cutToStartNode);

	/**
	 * @return <code>true</code> if there is a selection in the document.
	 */
	boolean hasSelection();

	/**
	 * Get context info around the caret position.
	 * @param size The maximum size of the context info
	 * @return The context info around the caret position .
	 * @throws BadLocationException
	 */
	String getContentAroundCaret(int size) throws BadLocationException;

	/**
	 * Cleanup operations, called when the associated chat view is closed.
	 */
	void cleanUp();
	
	void prepareSelectionForReplaceAction(InputContext inputContext);

	/**
	 * Throws IOException, unlike the other content methods here, which throw BadLocationException,
	 * so callers need a separate handler for it.
	 */
	void reloadContent(String fullContextText, boolean markEditInContext) throws IOException;
	
	boolean isConcurrentEditingEnabled();

	/**
	 * Like getCurrentContextInfo, this can throw OperationCancelledByAiIgnoreException. Callers
	 * must treat an .aiignore match as a cancelled operation rather than as an empty context.
	 */
	ContextInfo expandContext(ContextInfoSession session) throws BadLocationException, OperationCancelledByAiIgnoreException;
}
