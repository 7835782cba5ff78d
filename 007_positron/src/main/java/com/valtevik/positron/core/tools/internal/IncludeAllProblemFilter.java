package com.valtevik.positron.core.tools.internal;

import ro.sync.document.DocumentPositionedInfo;

/**
 * A filter that includes all problems.
 * 
 */
public class IncludeAllProblemFilter implements IProblemFilter {
  @Override
  public boolean isInclude(DocumentPositionedInfo dpi) {
    // Every problem is kept, so the collector reports everything the validator finds.
    return true;
  }
}
