/* Stand-in for the host editor's API type LicenseInformationProvider, members called by the plugin only. */
package ro.sync.exml.workspace.api.license;

import java.util.List;

/**
 * Information about the host's licence.
 */
public interface LicenseInformationProvider {

  /**
   * @return The licensed components.
   */
  List<String> getComponents();

  String getCategory();
}
