package com.valtevik.positron.core.util;

import java.util.List;

import ro.sync.ecss.extensions.api.ContentInterval;

/**
 * Utility methods for the selection and caret of the author page.
 */
public class AuthorSelectionAndCaretModelUtil {
  
  /**
   * Private constructor.
   */
  private AuthorSelectionAndCaretModelUtil() {
    // Nothing
  }
  
  /**
   * @param selectionIntervals The selected intervals.
   * 
   * @return The start and end offset of each interval, in the same order.
   */
  public static int[][] convertSelectionIntervals(List<ContentInterval> selectionIntervals) {
    int[][] intervals = new int[selectionIntervals.size()][];
    for (int i = 0; i < intervals.length; i++) {
      ContentInterval interval = selectionIntervals.get(i);
      intervals[i] = new int[] {interval.getStartOffset(), interval.getEndOffset()};
    }
    return intervals;
  }
}
