package com.valtevik.positron.core.actions;

import ro.sync.basic.util.concurrent.Semaphore;

/**
 * An operation semaphore handler.
 */
public interface OperationSemaphoreHandler {

  /**
   * Returns the operation in progress semaphore.
   * 
   * @return The operation in progress semaphore.
   */
  Semaphore getOperationInProgressSemaphore();
}
