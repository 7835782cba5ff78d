/* Stand-in for the host editor's API type QuickAssistProposalGroup, members called by the plugin only. */
package ro.sync.exml.editor.quickassist;

public class QuickAssistProposalGroup {
  private final String name;
  private final String iconPath;
  private final boolean expanded;

  public QuickAssistProposalGroup(String name, String iconPath, boolean expanded) {
    this.name = name;
    this.iconPath = iconPath;
    this.expanded = expanded;
  }

  public String getName() {
    return name;
  }

  public String getIconPath() {
    return iconPath;
  }

  public boolean isExpanded() {
    return expanded;
  }
}
