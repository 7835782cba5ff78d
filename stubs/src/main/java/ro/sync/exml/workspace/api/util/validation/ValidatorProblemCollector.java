/* Stand-in for the host editor's API type ValidatorProblemCollector: receives the problems a validation finds. */
package ro.sync.exml.workspace.api.util.validation;

import ro.sync.document.DocumentPositionedInfo;

public interface ValidatorProblemCollector {
  void problemsFound(DocumentPositionedInfo[] problems);
}
