/*
 * Shares one IEnginesManager: a caller registers it with setEnginesManager, and other code reads
 * it back through getInstance.
 */
package com.valtevik.positron.core.engines;

public class EnginesManagerProvider {

  private IEnginesManager enginesManager;

  /**
   * The instance is created lazily, when getInstance first loads this holder class.
   */
  private static class SingletonHelper {
    private static final EnginesManagerProvider INSTANCE = new EnginesManagerProvider();
  }

  public static EnginesManagerProvider getInstance() {
    return SingletonHelper.INSTANCE;
  }

  public void setEnginesManager(IEnginesManager enginesManager) {
    this.enginesManager = enginesManager;
  }

  /**
   * Null until setEnginesManager has been called.
   */
  public IEnginesManager getEnginesManager() {
    return enginesManager;
  }
}
