/* Stand-in for the host editor's API type Plugin, members called by the plugin only. */
package ro.sync.exml.plugin;

public abstract class Plugin {
  private final PluginDescriptor descriptor;

  protected Plugin(PluginDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public PluginDescriptor getDescriptor() {
    return descriptor;
  }
}
