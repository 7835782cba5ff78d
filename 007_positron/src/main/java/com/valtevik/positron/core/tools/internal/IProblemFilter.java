package com.valtevik.positron.core.tools.internal;

import ro.sync.document.DocumentPositionedInfo;

/**
 * Interface for filters. 
 *
 */
public interface IProblemFilter {

  /**
   * 
   * @param dpi The problem.
   * @return <code>true</code> if the problem must be included.
   */
  boolean isInclude(DocumentPositionedInfo dpi);

}
