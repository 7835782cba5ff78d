package com.valtevik.positron.core.actions;

import ro.sync.basic.util.concurrent.Semaphore;

/**
 * Provides a semaphore that serves to prevent in some way concurrent actions of Positron.
 */
public interface OperationSemaphoreHandler {

  /**
   * Provides the operation in progress semaphore that serves to prevent concurrent
   * actions performed by Positron.
   * 
   * @return The operation in progress semaphore.
   */
  Semaphore getOperationInProgressSemaphore();
}
