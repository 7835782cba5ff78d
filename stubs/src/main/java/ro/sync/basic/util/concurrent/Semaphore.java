/* Stand-in for the host's internal class Semaphore: a counting semaphore with a timed acquire. */
package ro.sync.basic.util.concurrent;

import java.util.concurrent.TimeUnit;

public class Semaphore {
  private final java.util.concurrent.Semaphore semaphore;

  public Semaphore(int permits) {
    semaphore = new java.util.concurrent.Semaphore(permits);
  }

  /**
   * Acquires a permit, waiting at most the given milliseconds.
   *
   * @throws SemaphoreTimeoutException When no permit became free in time.
   */
  public void aquireWithTimeout(long timeoutMillis) throws SemaphoreTimeoutException {
    boolean acquired;
    try {
      acquired = semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      acquired = false;
    }
    if (!acquired) {
      throw new SemaphoreTimeoutException("Could not acquire the semaphore in " + timeoutMillis + " ms.");
    }
  }

  public void release() {
    semaphore.release();
  }
}
