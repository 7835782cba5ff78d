/* Stand-in for the host editor's API type EditorComponentProvider, members called by the plugin only. */
package ro.sync.ecss.extensions.api.component;

public interface EditorComponentProvider {
  java.awt.Component getEditorComponent();

  ro.sync.exml.workspace.api.editor.WSEditor getWSEditorAccess();

  void load(java.net.URL url, java.io.Reader reader) throws AuthorComponentException;
}
