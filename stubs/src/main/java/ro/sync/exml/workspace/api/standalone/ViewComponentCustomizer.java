/* Stand-in for the host editor's API type ViewComponentCustomizer, members called by the plugin only. */
package ro.sync.exml.workspace.api.standalone;

public interface ViewComponentCustomizer {
  void customizeView(ViewInfo viewInfo);
}
