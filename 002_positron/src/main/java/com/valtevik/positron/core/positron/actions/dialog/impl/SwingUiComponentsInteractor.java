package com.valtevik.positron.core.positron.actions.dialog.impl;

import java.net.URL;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * A Swing-based implementation for abstracting interaction with UI components.
 */
public class SwingUiComponentsInteractor {
  /**
   * Private constructor.
   */
  private SwingUiComponentsInteractor() {
    throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
  }

  /**
   * Shows a Swing-based dialog and returns the user input.
   * 
   * @param dialogTitle The dialog title.
   * @param dialogDescription The dialog description.
   * @param initialContent The initial content (possible {@code null}).
   *
   * @return The user input.
   */
  public static String getPromtFromUser(String dialogTitle, String dialogDescription, String initialContent) {
    // A new dialog is built on every call. Because showDialog blocks until the modal dialog
    // closes, getUserInput reads the final result. The result is null on cancel.
    SwingGenerateNewTopicDialog instance = new SwingGenerateNewTopicDialog(dialogTitle, dialogDescription);
    instance.showDialog(initialContent);

    return instance.getUserInput();
  }

  /**
   * Create new editor.
   *
   * @param extension the extension of the editor type.
   * @param contentType the content type of the editor.
   * @param content the text content to fill the new editor.
   * 
   * @return the URL of the new editor or {@code null} if there is an error.
   *
   */
  public static URL createNewEditor(String extension, String contentType, String content) {
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    
    // Returns null when the editor cannot be created, and that null is passed on to the caller.
    URL createNewEditor = pluginWorkspace.createNewEditor(extension, contentType, content);
    if (createNewEditor != null) {
      WSEditor editorAccess = pluginWorkspace.getEditorAccess(createNewEditor, PluginWorkspace.MAIN_EDITING_AREA);
      if (editorAccess != null) {
        // Marks the new editor as modified so its generated content counts as unsaved.
        editorAccess.setModified(true);
      }
    }
    
    return createNewEditor;
  }
}
