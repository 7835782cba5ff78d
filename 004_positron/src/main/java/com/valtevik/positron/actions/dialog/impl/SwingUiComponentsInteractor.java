package com.valtevik.positron.actions.dialog.impl;

import java.net.URL;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * Facade for UI components.
 */
public class SwingUiComponentsInteractor {

	/**
	 * Private constructor for utility class.
	 */
	private SwingUiComponentsInteractor() {
		throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
	}

	/**
	 * Gets the prompt using a UI dialog.
	 * 
	 * @param dialogTitle         Dialog title.
	 * @param dialogDescription   Dialog description.
	 * @param hintText            Hint text.
	 * @param okButtonText        Text in the OK button.
	 * @param initialContent      The initial content.
	 * @param selectInitialContent <code>true</code> to select the initial content
	 * @return The prompt content.
	 */
	public static String getPromptFromUser(String dialogTitle, String dialogDescription, String hintText,
			String okButtonText, String initialContent, boolean selectInitialContent) {
		// The dialog is modal, so showDialog returns only after it closes and getUserInput reads
		// the final result. That result is null on cancel.
		SwingPromptUserDialog instance = new SwingPromptUserDialog(dialogTitle, dialogDescription, hintText,
				okButtonText);
		instance.showDialog(initialContent, selectInitialContent);

		return instance.getUserInput();
	}

	/**
	 * Create a new non persistent editor and mark it as modified.
	 * 
	 * @param extension   File extension.
	 * @param contentType Content type.
	 * @param content     Initial content of the document.
	 * @return The URL of the created document.
	 */
	public static URL createNewEditor(String extension, String contentType, String content) {
		PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
		// A null URL, meaning no editor was created, is returned to the caller as is.
		URL createNewEditor = pluginWorkspace.createNewEditor(extension, contentType, content);

		// Set the document as modified after creating it.
		if (createNewEditor != null) {
			// Marking the editor modified makes the generated content count as unsaved. This is
			// skipped when no editor access is found for the URL.
			WSEditor editorAccess = pluginWorkspace.getEditorAccess(createNewEditor, PluginWorkspace.MAIN_EDITING_AREA);
			if (editorAccess != null) {
				editorAccess.setModified(true);
			}
		}
		return createNewEditor;
	}
}
