package com.valtevik.positron.eclipse.actions;

import java.net.URL;

import org.eclipse.swt.widgets.Shell;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * Dialogs that ask the user for different operations.
 */
public class SWTUiComponentsInteractor {
  
  /**
   * Constructor.
   */
  private SWTUiComponentsInteractor() {
    //Nothing
  }
  
  /**
   * Modifiable dialog which requires the user for a prompt.
   * 
   * @param parentShell The parent shell of the resulting dialog.
   * @param dialogTitle The title of the dialog.
   * @param dialogDescription  The description of the dialog.
   * @param hintText The hint shown to the user.
   * @param okButtonText The text on the 'Ok' button.
   * @param initialContent The initial display content.
   * @param selectInitialContent Select the text from the input.
   * 
   * @return The generated prompt of the user. else <code>null</code>.
   */
  public static String getPromptFromUser(Shell parentShell, String dialogTitle,
      String dialogDescription, String hintText, String okButtonText,
      String initialContent, boolean selectInitialContent) {
    // A new dialog on each call. showDialog returns only after it is closed, so the input is read
    // afterwards and is null when cancelled.
    SWTPromptUserDialog instance = new SWTPromptUserDialog(
        parentShell, 
        dialogTitle,
        dialogDescription, 
        hintText,
        okButtonText);

    instance.showDialog(initialContent, selectInitialContent);

    return instance.getUserInput();
  }
  

  /**
   * Creates a new editor for the given type.
   * 
   * @param extension The extension of the editor. 
   * @param contentType The type of the new editor. Eg: text/xml
   * @param content The content to be loaded in the new editor.
   * 
   * @return The URL of the new editor, or <code>null</code>.
   */
	public static URL createNewEditor(String extension, String contentType, String content) {
		PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
		// A null URL means no editor was created; null is returned with no further steps.
		URL createNewEditor = pluginWorkspace.createNewEditor(extension, contentType, content);
		if (createNewEditor != null) {
		    // If no editor access is found for the new URL, the URL is still returned but the
		    // modified flag is not set.
		    WSEditor editorAccess = pluginWorkspace.getEditorAccess(createNewEditor, PluginWorkspace.MAIN_EDITING_AREA);
      if (editorAccess != null) {
        // Mark the new editor as modified.
        editorAccess.setModified(true);
		    }
    }
		return createNewEditor;
	}
}
