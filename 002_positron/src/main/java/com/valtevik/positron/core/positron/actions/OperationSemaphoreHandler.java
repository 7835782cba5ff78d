package com.valtevik.positron.core.positron.actions;

import ro.sync.basic.util.concurrent.Semaphore;

/**
 * Operation semaphore handler.
 */
public interface OperationSemaphoreHandler {
  /**
   * Returns the operation in progress semaphore.
   * 
   * @return The operation in progress semaphore.
   */
  public Semaphore getOperationInProgressSemaphore();
}
