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

	/**
	 * Shows the dialog and returns when it is closed.
	 *
	 * @param initialContent       The initial content.
	 * @param selectInitialContent <code>true</code> to select the initial content.
	 */
	void showDialog(String initialContent, boolean selectInitialContent);
}
