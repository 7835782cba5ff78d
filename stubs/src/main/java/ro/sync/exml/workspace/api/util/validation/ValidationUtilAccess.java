/* Stand-in for the host editor's API type ValidationUtilAccess, members called by the plugin only. */
package ro.sync.exml.workspace.api.util.validation;

import java.net.URL;
import java.util.Iterator;

public interface ValidationUtilAccess {
  /**
   * Validates the resources and reports the problems to the collector.
   */
  void validateResources(Iterator<URL> resources, boolean showValidationStatus, ValidatorProblemCollector collector);

  /**
   * Validates the resources with the content the provider gives for each (reached by the plugin by reflection).
   */
  void validateResources(Iterator<URL> resources, java.util.function.Function<URL, String> contentProvider,
      boolean showValidationStatus, ValidatorProblemCollector collector);
}
