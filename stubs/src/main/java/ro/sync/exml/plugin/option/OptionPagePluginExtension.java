/* Stand-in for the host editor's API type OptionPagePluginExtension, members called by the plugin only. */
package ro.sync.exml.plugin.option;

public abstract class OptionPagePluginExtension {
  public abstract javax.swing.JComponent init(ro.sync.exml.workspace.api.PluginWorkspace pluginWorkspace);

  public abstract void apply(ro.sync.exml.workspace.api.PluginWorkspace pluginWorkspace);

  public abstract void restoreDefaults();

  public abstract String getTitle();

  /** The key that identifies the page; pages that do not give one are known by their class name. */
  public String getKey() {
    return getClass().getName();
  }

  public String[] getProjectLevelOptionKeys() {
    return null;
  }

  public String getHelpPageURL() {
    return null;
  }
}
