package com.valtevik.positron.core.interactions;

import java.net.URL;

import ro.sync.util.editorvars.EditorVariables;

/**
 * Base for the details providers of an opened document.
 */
public abstract class BaseDocumentDetailsProvider implements DocumentDetailsProvider {

  @Override
  public URL getProjectRootURL() {
    return EditorVariables.getCurrentProjectURL(getEditorLocation());
  }

  /**
   * @return A description of the caret position and of the selection in the document.
   */
  public abstract String getCaretSelectionInfo();
}
