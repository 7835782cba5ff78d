package com.valtevik.positron.core.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.NumberParserUtil;

/**
 * Provide helper methods for notifying the user about the usage of his allowed credits.
 */
public class UserNotifierHelper {

  private static final Logger log = LoggerFactory.getLogger(UserNotifierHelper.class);
  /**
   * The relative levels for which to notify the user.
   */
  private static final int [] NOTIFICATION_THRESHOLDS= { 80, 95 };
  /**
   * Status meaning that no notification is needed.
   */
  public static final int NO_NOTIFICATION_STATUS = 0;

  /**
   * Constructor.
   */
  private UserNotifierHelper() {
    throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
  }

  /**
   * Determine the respective(max) relative level of usage for which to notify the user.
   * @param allowedCredits The maximum allowed credits that a given user can use for the available period.
   * @param usedCredits The used credits for a given period.
   * @param previousStatus The previous relative usage level at which the user was notified.
   * @return The respective relative level to display or {@link UserNotifierHelper#NO_NOTIFICATION_STATUS} if no level should be displayed
   */
  public static int getCreditsUsageNotificationStatus(int allowedCredits, int usedCredits,
      String previousStatus) {
    int toReturn;
    int previousStatusInt = NO_NOTIFICATION_STATUS;
    try {
    // An unparsable previous status is treated as NO_NOTIFICATION_STATUS.
    previousStatusInt = NumberParserUtil.parseInt(previousStatus);
    } catch (ro.sync.basic.util.NumberFormatException e) {
      log.debug(e.getMessage(), e);
    }
    
    // Integer percentage: with 1000 allowed and 850 used this is 85, which maps to 80. 960 used
    // gives 96, which maps to 95.
    int relativeUsage = usedCredits * 100 / allowedCredits;
    
    // Already notified and the usage is below the first threshold of notification.
    if(previousStatusInt != NO_NOTIFICATION_STATUS && 
        relativeUsage < NOTIFICATION_THRESHOLDS[0]) {
      return NO_NOTIFICATION_STATUS;
    }

    int lastThresholdIndex = NOTIFICATION_THRESHOLDS.length - 1;
    if(relativeUsage >= NOTIFICATION_THRESHOLDS[lastThresholdIndex]) {
      toReturn = NOTIFICATION_THRESHOLDS[lastThresholdIndex];
    } else {
      int index = -1;
      // Finds the threshold band the usage falls in. Thresholds must stay in ascending order for
      // the bands to be valid.
      for(int i = 0; i < lastThresholdIndex; i++) {
        if(relativeUsage >= NOTIFICATION_THRESHOLDS[i] && relativeUsage < NOTIFICATION_THRESHOLDS[i + 1]) {
          index = i;
          break;
        }
      }

      if(index == -1) {
        toReturn = NO_NOTIFICATION_STATUS;
      } else {
        toReturn = NOTIFICATION_THRESHOLDS[index];
      }
    }

    return toReturn;
  }

}
