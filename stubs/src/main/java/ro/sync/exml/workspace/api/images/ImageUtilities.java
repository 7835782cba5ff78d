/* Stand-in for the host editor's API type ImageUtilities, members called by the plugin only. */
package ro.sync.exml.workspace.api.images;

public interface ImageUtilities {
  Object loadIcon(java.net.URL url);
}
