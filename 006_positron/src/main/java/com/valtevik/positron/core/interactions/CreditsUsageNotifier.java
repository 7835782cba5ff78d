package com.valtevik.positron.core.interactions;

/**
 * Displays a notification if the user's available credits are low.
 *
 */
public interface CreditsUsageNotifier {

  /**
   * Displays a notification if the user's available credits are low.
   * 
   * @param inputLength  The length of the input content
   * @param outputLength The length of the response received
   */
  void checkCreditsAndNotifyIfNecessary(int inputLength, int outputLength);
}
