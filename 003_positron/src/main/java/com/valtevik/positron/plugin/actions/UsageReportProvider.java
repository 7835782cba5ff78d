package com.valtevik.positron.plugin.actions;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.api.UsageReport;

import ro.sync.basic.execution.StoppedByUserException;

/**
 * Provide usage details for current user.
 */
public interface UsageReportProvider {
  /**
   * 
   * Computes the usage report from Positron Server.
   *  
   * @throws CannotComputeCompletionDetailsException
   * 
   * @return usage report .
   */
  UsageReport getUsageReport() throws CannotComputeCompletionDetailsException, StoppedByUserException;
}
