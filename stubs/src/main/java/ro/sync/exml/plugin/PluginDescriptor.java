/* Stand-in for the host editor's API type ro.sync.exml.plugin.PluginDescriptor, members called by the plugin only. */
package ro.sync.exml.plugin;

import java.io.File;

/**
 * What the host read from a plugin's descriptor (plugin.xml).
 */
public class PluginDescriptor {

  private final String id;
  private final String name;
  private final String version;
  private final File baseDir;

  /**
   * @param id      The plugin ID.
   * @param name    The plugin name.
   * @param version The plugin version.
   * @param baseDir The plugin folder.
   */
  public PluginDescriptor(String id, String name, String version, File baseDir) {
    this.id = id;
    this.name = name;
    this.version = version;
    this.baseDir = baseDir;
  }

  public String getID() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }
}
