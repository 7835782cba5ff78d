package com.valtevik.positron.core.tools.internal;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.util.validation.ValidatorProblemCollector;

/**
 * Main interface for collecting problems. 
 * 
 *
 */
public interface IValidationCollector extends ValidatorProblemCollector {

  /**
   * Get list of the documents positioned info (problems).
   * @return array of problems
   */
  DocumentPositionedInfo[] getAll();

  /**
   * Reset the collector.
   */
  void reset();

  /**
   * 
   * @return <code>true</code> if the collector is empty (has no collected problems). 
   */
  boolean isEmpty();

  /**
   * Set a new filter to the collector. 
   * @param newFilter The new filter.
   */
  void setFilter(IProblemFilter newFilter);

}
