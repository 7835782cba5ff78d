/* Stand-in for the host editor's API type AuthorEditorAccess, members called by the plugin only. */
package ro.sync.ecss.extensions.api.access;

import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;

import ro.sync.ecss.extensions.api.highlights.AuthorHighlighter;

import java.net.URL;

public interface AuthorEditorAccess {
  URL getEditorLocation();

  EditingSessionContext getEditingContext();

  DocumentTypeInformation getDocumentTypeInformation();

  AuthorHighlighter getHighlighter();

  Object getAuthorComponent();

  void setEditable(boolean editable);

  boolean hasSelection();

  int getSelectionStart();

  int getSelectionEnd();

  void select(int startOffset, int endOffset);

  boolean isModified();

  void setModified(boolean modified);

  java.io.Reader createContentReader();
}
