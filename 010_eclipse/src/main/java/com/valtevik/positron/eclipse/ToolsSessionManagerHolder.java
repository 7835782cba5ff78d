package com.valtevik.positron.eclipse;

import com.valtevik.positron.core.tools.ToolsSessionManager;

/**
 * Holds the single tool session manager.
 */
public final class ToolsSessionManagerHolder {

  /**
   *  Hidden constructor.
   */
  private ToolsSessionManagerHolder() {
    // hide it
  }

  /**
   * @return The unique tools session manager. This is lazy-loaded.
   */
  public static ToolsSessionManager getInstance() {
    // The holder class is initialized on the first call, so the manager is created lazily and the
    // JVM ensures only one instance, without locking.
    return SingletonHelper.INSTANCE;
  }

  /**
   * Singleton helper.
   */
  private static final class SingletonHelper {
    // Initialized on demand
    static final ToolsSessionManager INSTANCE = new ToolsSessionManager();

    /**
     *  Hidden constructor.
     */
    private SingletonHelper() {
      // Private
    }
  }
}
