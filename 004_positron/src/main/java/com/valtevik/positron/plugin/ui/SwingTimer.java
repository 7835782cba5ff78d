package com.valtevik.positron.plugin.ui;

import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * 
 *         This timer is similar to {@link Timer} but is not regular, works
 *         only once after the start method is called. After the internal timer
 *         times out it is stopped. To run it again you have to call the start
 *         method.
 * 
 */
public class SwingTimer {
  /**
   * Internal timer.
   */
  private Timer timer;
  /**
   * Timer sleep time.
   */
  public static final int SLEEP_TIME = 400;
  /**
   * Some action to execute.
   */
  protected ActionListener actionListener;
  /**
   * Timer delay.
   */
  protected int delay = SLEEP_TIME;
  /**
   * On this object we synchronize.
   */
  private Object semaphore = new Object();

  /**
   * Constructor.
   */
  public SwingTimer() {
    this(SLEEP_TIME);
  }

  /**
   * Constructor.
   * 
   * @param delay Timer delay.
   */
  public SwingTimer(int delay) {
    this.delay = delay;
  }

  /**
   * Set the {@link ActionListener} to invoke when the timer fires.
   * 
   * @param actionListener The action to execute.
   */
  public void setActionListener(ActionListener actionListener) {
    this.actionListener = actionListener;
  }

  /**
   * Set the timer delay.
   * 
   * @param delay The delay before executing the ActionListener.
   */
  public void setDelay(int delay) {
    this.delay = delay;
  }

  /**
   * Starts the timer.
   */
  public void start() {
    // Stopping first means a pending firing is dropped, so each start waits the full delay again.
    this.stop();
    synchronized (semaphore) {
      // The timer is built only on the first start, using the delay and listener current at that
      // moment, and is reused afterwards.
      if (timer == null) {
        timer = new Timer(delay, actionListener);
        // Without repeats, the timer fires once per start and then stops by itself.
        timer.setRepeats(false);
      }
      timer.start();
    }
  }

  /**
   * Restarts the timer, canceling any pending firings and causing it to fire with its initial delay.
   */
  public void restart() {
    // Same as start, which already stops any pending firing.
    this.start();
  }

  /**
   * Stops the timer, canceling any pending firings.
   */
  public void stop() {
    // Before the first start there is no timer, so stopping does nothing.
    synchronized (semaphore) {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  /**
   * Returns true if the timer is running.
   * @return true if the Timer is running, false otherwise.
   */
  public boolean isRunning() {
    // False until the first start, and false again after the single firing.
    return timer != null && timer.isRunning();
  }
}
