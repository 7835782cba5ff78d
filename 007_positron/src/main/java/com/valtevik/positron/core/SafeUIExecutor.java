package com.valtevik.positron.core;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes UI-related tasks in a safe manner, ensuring that they are run on the appropriate threads 
 * depending on whether they are asynchronous or synchronous.
 * <p>
 * This class provides methods to run tasks on the UI thread (using either synchronous or asynchronous execution) 
 * and ensures that operations that modify UI components are executed securely.
 * </p>
 */
public class  SafeUIExecutor {

  /**
   * Logger
   */
  private static final Logger log = LoggerFactory.getLogger(SafeUIExecutor.class);
  private static SafeUIExecutor INSTANCE = null;

  protected SafeUIExecutor() {};

  /**
   * Replaces the shared instance, for example with a subclass, which the protected constructor
   * allows. getInstance returns this object from then on.
   */
  public static void setInstance(SafeUIExecutor instance) {
    INSTANCE = instance;
  }

  /**
   * Retrieves the singleton instance of 'SafeUIExecutor'.
   * <p>
   * If the instance has not yet been created, this method initializes it. Subsequent calls to this method will return the same instance.
   * </p>
   *
   * @return The singleton instance of 'SafeUIExecutor'
   */
  public static SafeUIExecutor getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new SafeUIExecutor();
    }
    return INSTANCE;
  }

  /**
   * Ensures that a UI operation is performed safely by delegating it to the event dispatch thread.
   * <p>
   * This method should be used when you need to ensure that a UI operation is executed on the EDT thread.
   * </p>
   * <p>
   * If the method is called from the event dispatch thread, the operation will be executed immediately.
   * Otherwise, the operation will be run on the event dispatch thread and this method waits for it to finish.
   * </p>
   *
   * @param r The UI operation to be executed safely.
   */
  public void syncExec(Runnable r) {
    // Runs directly when already on the EDT, because SwingUtilities.invokeAndWait cannot be called
    // from the event dispatch thread.
    if(SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(r);
      } catch (InvocationTargetException | InterruptedException e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Asynchronously executes a UI operation on the event dispatch thread.
   * <p>
   * This method queues the operation to be executed asynchronously on the EDT thread.
   * </p>
   *
   * @param r The UI operation to be executed asynchronously.
   */
  public void asyncExec(Runnable r) {
    // Always queued, even when called on the EDT, so the task runs after the current event has
    // been handled.
    SwingUtilities.invokeLater(r);
  }

}
