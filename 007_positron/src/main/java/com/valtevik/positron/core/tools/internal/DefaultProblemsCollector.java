package com.valtevik.positron.core.tools.internal;

import java.util.ArrayList;
import java.util.List;

import ro.sync.document.DocumentPositionedInfo;

/**
 * Collects the problems a validation finds, keeping those the filter includes. By default, problems
 * with severity 0 are left out.
 */
public class DefaultProblemsCollector implements IValidationCollector {
  
  /**
   * The kept problems.
   */
  private final List<DocumentPositionedInfo> problems = new ArrayList<>();
  
  /**
   * Decides which problems are kept.
   */
  private IProblemFilter filter = new DefaultProblemFilter();

  @Override
  public void problemsFound(DocumentPositionedInfo[] found) {
    if (found != null) {
      for (DocumentPositionedInfo dpi : found) {
        if (filter.isInclude(dpi)) {
          problems.add(dpi);
        }
      }
    }
  }

  @Override
  public DocumentPositionedInfo[] getAll() {
    return problems.toArray(new DocumentPositionedInfo[0]);
  }

  @Override
  public void reset() {
    problems.clear();
  }

  @Override
  public boolean isEmpty() {
    return problems.isEmpty();
  }

  @Override
  public void setFilter(IProblemFilter newFilter) {
    this.filter = newFilter;
  }
}
