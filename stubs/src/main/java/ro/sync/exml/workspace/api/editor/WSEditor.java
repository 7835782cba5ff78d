/* Stand-in for the host editor's API type WSEditor, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor;

import java.io.Reader;
import java.net.URL;

import ro.sync.exml.workspace.api.editor.documenttype.DocumentTypeInformation;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * Editor calls the plugin makes: location, content readers, current page, reloading and listeners.
 */
public interface WSEditor {
  URL getEditorLocation();

  String getContentType();

  Reader createContentReader();

  WSEditorPage getCurrentPage();

  DocumentTypeInformation getDocumentTypeInformation();

  void reloadContent(Reader reader, boolean discardUndoableEdits);

  void setModified(boolean modified);

  String getCurrentPageID();

  void addEditorListener(ro.sync.exml.workspace.api.listeners.WSEditorListener listener);

  void removeEditorListener(ro.sync.exml.workspace.api.listeners.WSEditorListener listener);

  java.io.InputStream createContentInputStream() throws java.io.IOException;

  Object getComponent();
}
