/* Stand-in for the host editor's API type WSEditorChangeListener, members called by the plugin only. */
package ro.sync.exml.workspace.api.listeners;

public class WSEditorChangeListener {
  public void editorOpened(java.net.URL editorLocation) {
  }

  public void editorClosed(java.net.URL editorLocation) {
  }

  public void editorSelected(java.net.URL editorLocation) {
  }

  public void editorActivated(java.net.URL editorLocation) {
  }
}
