package com.valtevik.positron.plugin.credits;

import com.valtevik.positron.core.util.UserNotifierHelper;

import ro.sync.ecss.extensions.api.webapp.access.WebappPluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Keeps a credits notification status per session, so a notification is reported only when that
 * status changes.
 */
public class CreditsNotificationManager {
  
  private CreditsNotificationManager() {}
  
  /**
   * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
   * initialization keeps this thread-safe.
   */
  private static class SingletonHelper{
    static final CreditsNotificationManager INSTANCE = new CreditsNotificationManager();
  }
  
  private final WebappPluginWorkspace webPluginWS =  (WebappPluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
  
  /**
   * The data key for storing the notification status for credits usage notifications within the session store.
   */
  private static final String CREDITS_USAGE_NOTIFY = "credits.usage.notify";
  
  public static CreditsNotificationManager getInstance() {
    return SingletonHelper.INSTANCE;
  }

  /**
   * Compute the current notification status for credits.
   * 
   * @param sessionId             The session ID. 
   * @param totalCredits          The credits quota.
   * @param usedCredits           The total credits used.
   * 
   * @return The new notification status. 0 if we don't have to trigger a notification!
   */
  public int computeUsageCreditsNotificationStatus(String sessionId, int totalCredits, int usedCredits) {
    Object prevStatusObj = webPluginWS.getSessionStore().get(sessionId,  CREDITS_USAGE_NOTIFY);
    // A missing or non-Integer stored value counts as status 0.
    int previousStatus = (prevStatusObj instanceof Integer) ? 
        ((Integer)prevStatusObj).intValue() : 0;
    
    int actualStatus = UserNotifierHelper.getCreditsUsageNotificationStatus(totalCredits, usedCredits, String.valueOf(previousStatus));
    // The status is stored only when it changes, without refreshing the session cookie.
    if (previousStatus != actualStatus) {
      webPluginWS.getSessionStore().putWithoutSessionCookieRefresh(
          sessionId, 
          CREDITS_USAGE_NOTIFY, 
          actualStatus);
    }
    
    // Returning 0 for an unchanged status means repeated calls at the same usage level notify once
    // per session.
    return previousStatus != actualStatus ? actualStatus : 0;
  }
}
