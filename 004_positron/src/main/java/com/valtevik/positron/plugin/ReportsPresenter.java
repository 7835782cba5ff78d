package com.valtevik.positron.plugin;

/**
 * Panel for report display. Used in plugins that perform long tasks.
 * 
 */
public interface ReportsPresenter {
  /**
   * Append a report.
   * 
   * @param report The report.
   * @param speed The speed with which the report is displayed.
   */
  void appendReport(String report, MessagePresenter.UpdateReportSpeed speed);
}
