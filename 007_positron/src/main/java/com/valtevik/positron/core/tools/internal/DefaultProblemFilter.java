package com.valtevik.positron.core.tools.internal;

import ro.sync.document.DocumentPositionedInfo;

/**
 * Includes all problems whose severity is not 0.
 */
public class DefaultProblemFilter implements IProblemFilter {

  @Override
  public boolean isInclude(DocumentPositionedInfo dpi) {
    // Problems with severity 0 are left out, and every other severity is included.
    return dpi.getSeverity() != 0;
  }

}
