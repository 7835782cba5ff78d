/* Stand-in for the host editor's API type ValidationUtilAccess, members called by the plugin only. */
package ro.sync.exml.workspace.api.util.validation;

import java.net.URL;
import java.util.Iterator;

public interface ValidationUtilAccess {
  /**
   * Validates the resources and reports the problems to the collector.
   */
  void validateResources(Iterator<URL> resources, boolean showValidationStatus, ValidatorProblemCollector collector);
}
