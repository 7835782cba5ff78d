/*
 * Supplies the validation flow in ValidateFunctionExecutorBase with the location and content of
 * the editor that is current in the main editing area. Concrete subclasses only add their function
 * signature.
 */
package com.valtevik.positron.core.tools;

import java.io.IOException;
import java.net.URL;

import ro.sync.basic.io.IOUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * Abstract strategy for validate current document functions.
 *
 */
public abstract class ValidateDocumentFlexibleFunctionExecutor extends ValidateFunctionExecutorBase {
  
  /**
   * {@inheritDoc}
   */
  @Override
  public URL getCurrentEditedDocumentURL() {
    WSEditor currentEditor = PluginWorkspaceProvider.getPluginWorkspace().getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
    
    // With no open editor this returns null, and execute then answers that it could not determine
    // the file location.
    if (currentEditor != null) {
      return currentEditor.getEditorLocation();
    }
    
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getCurrentEditedDocumentContent() throws IOException {
    WSEditor currentEditor = PluginWorkspaceProvider.getPluginWorkspace().getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
    
    // The text is read through the editor's own content reader rather than from the URL, and it is
    // null when no editor is open.
    if (currentEditor != null) {
      return IOUtil.read(currentEditor.createContentReader()).toString();
    }
    
    return null;
  }
}
