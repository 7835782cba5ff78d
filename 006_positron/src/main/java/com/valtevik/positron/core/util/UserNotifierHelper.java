package com.valtevik.positron.core.util;

/**
 * A helper class for notifier utilities.
 */
public class UserNotifierHelper {
  
  /**
   * Values must stay in ascending order, because the lookup below compares each entry with the
   * next one.
   */
  private static final int[] NOTIFICATION_THRESHOLDS = new int[] { 80, 95 };
  
  public static final int NO_NOTIFICATION_STATUS = 0;
  
  /**
   * Gets the credits usage notification status based on past status, total credits and used credits.
   * 
   * @param totalCredits     Total credits on the payment plan.
   * @param usedCredits      Used credits from the total.
   * @param previousStatus   Last displayed notification status, or "0" if no notification was displayed yet.
   * 
   * @return The credits usage notification status. Can be 0, 80 or 95.
   */
  public static int getCreditsUsageNotificationStatus(int totalCredits, int usedCredits, String previousStatus) {
    // previousStatus must be an integer string such as "0", "80" or "95", otherwise
    // NumberFormatException is thrown.
    int previousStatusValue = Integer.parseInt(previousStatus);
    // Integer percentage, truncated, so totalCredits must not be zero. For example, 799 of 1000
    // gives 79, and 960 of 1000 gives 96.
    int usedCreditsRatio = usedCredits * 100 / totalCredits;
    
    int toReturn = NO_NOTIFICATION_STATUS;
    
    if (previousStatusValue != NO_NOTIFICATION_STATUS && usedCreditsRatio < NOTIFICATION_THRESHOLDS[0]) {
      toReturn = NO_NOTIFICATION_STATUS;
    } else {
      int lastThresholdIndex = NOTIFICATION_THRESHOLDS.length - 1;
      // Below the last threshold the status is the highest threshold reached. For example, 85
      // gives 80, and under 80 it gives 0. From 95 upwards the result is 95.
      if (usedCreditsRatio < NOTIFICATION_THRESHOLDS[lastThresholdIndex]) {
        for (int i = 0; i < lastThresholdIndex; i++) {          
          if (usedCreditsRatio >= NOTIFICATION_THRESHOLDS[i] && usedCreditsRatio < NOTIFICATION_THRESHOLDS[i + 1]) {
            toReturn = NOTIFICATION_THRESHOLDS[i];
            break;
          }
        }        
      } else {
        toReturn = NOTIFICATION_THRESHOLDS[lastThresholdIndex];
      }
    }

    return toReturn;
  }
}
