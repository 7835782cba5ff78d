package com.valtevik.positron.core.tools;

/**
 * Receives the user's answer when the execution of an unsafe function must be approved.
 */
public class UnsafeFunctionInterceptor {

  /**
   * <code>true</code> when the user accepted the execution.
   */
  private boolean accepted;

  /**
   * @param accepted <code>true</code> when the user accepted the execution.
   */
  public void setAccepted(boolean accepted) {
    this.accepted = accepted;
  }
}
