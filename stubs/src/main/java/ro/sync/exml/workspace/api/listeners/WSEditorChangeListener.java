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

  public boolean editorAboutToBeOpenedVeto(java.net.URL editorLocation) {
    return true;
  }

  public boolean editorAboutToBeClosed(java.net.URL editorLocation) {
    return true;
  }

  public void editorRelocated(java.net.URL previousEditorLocation, java.net.URL newEditorLocation) {
  }

  public void editorPageChanged(java.net.URL editorLocation) {
  }
}
