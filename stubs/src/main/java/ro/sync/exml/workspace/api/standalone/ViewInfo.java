/* Stand-in for the host editor's API type ViewInfo, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone;

public class ViewInfo {
  private final String viewID;
  private javax.swing.JComponent component;
  private String title;
  private javax.swing.Icon icon;

  public ViewInfo(String viewID) {
    this.viewID = viewID;
  }

  public String getViewID() {
    return viewID;
  }

  public javax.swing.JComponent getComponent() {
    return component;
  }

  public void setComponent(javax.swing.JComponent component) {
    this.component = component;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public javax.swing.Icon getIcon() {
    return icon;
  }

  public void setIcon(javax.swing.Icon icon) {
    this.icon = icon;
  }
}
