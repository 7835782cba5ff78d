/* Stand-in for the host editor's API type WSEditorPage, members called by the plugin only. */
package ro.sync.exml.workspace.api.editor.page;

import ro.sync.exml.workspace.api.editor.WSEditor;

public interface WSEditorPage {
  WSEditor getParentEditor();

  boolean isEditable();

  void setEditable(boolean editable);

  void setReadOnly(String reason);
}
