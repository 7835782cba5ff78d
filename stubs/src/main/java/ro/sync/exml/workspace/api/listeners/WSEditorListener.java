/* Stand-in for the host editor's API type WSEditorListener, members called by the plugin only. */
package ro.sync.exml.workspace.api.listeners;

public class WSEditorListener {
  public void editorPageChanged() {
  }

  public void editorSaved(int saveOperationType) {
  }
}
