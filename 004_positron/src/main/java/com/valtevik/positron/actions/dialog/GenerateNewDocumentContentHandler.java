package com.valtevik.positron.actions.dialog;

/**
 * Logic that retrieves the content to use to generate new document.
 */
public interface GenerateNewDocumentContentHandler {

	/**
	 * Get user input.
	 * 
	 * @return The new document content or <code>null</code> if the operation was
	 *         canceled.
	 */
	String getUserInput();
}
