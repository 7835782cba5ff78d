package com.valtevik.positron.plugin;

import com.google.common.annotations.VisibleForTesting;

/**
 * Provider for the AIPositron information. 
 * <br>
 * Contains different information taken from system properties.
 */
public final class AIPositronInfoProvider {

  /**
   * AIPositron information.
   */
  private AIPositronInfo info;
  
  /**
   * System property that tells if Positron is enterprise.
   */
  private static final String POSITRON_EDITION_SYS_PROP = "oxygen.ai.positron.enterprise";
  
  /**
   * System property that tells if Positron is the subscription edition.
   */
  private static final String POSITRON_SUBSCRIPTION_EDITION_SYS_PROP = "oxygen.ai.positron.subscription";
  
  /**
   * System property that holds the id of the side view component.
   */
  private static final String POSITRON_SIDE_VIEW_ID_PROP = "oxygen.ai.positron.view.id";
  
  /**
   * System property that holds the key of the preferences page of the plugin.
   */
  private static final String POSITRON_PREFERENCES_PAGE_KEY_PROP = "oxygen.ai.positron.preferences.page.key";
  
  /**
   * Singleton constructor.
   */
  private AIPositronInfoProvider() {
    // Every getter reads its system property at call time, so properties set after construction
    // still take effect.
    setInfo(new AIPositronInfo() {
      @Override
      public boolean isEnterprise() {
        // parseBoolean returns false for a missing property or any value other than "true" (case
        // ignored).
        return Boolean.parseBoolean(System.getProperty(POSITRON_EDITION_SYS_PROP));
      }
      
      @Override
      public String getSideViewID() {
        // Null when the property is not set. The same holds for the preferences page key.
        return System.getProperty(POSITRON_SIDE_VIEW_ID_PROP);
      }
      
      @Override
      public boolean isConflicting() {
        // Conflicting only when both the enterprise and the subscription properties are "true".
        return Boolean.parseBoolean(System.getProperty(POSITRON_EDITION_SYS_PROP)) && 
            Boolean.parseBoolean(System.getProperty(POSITRON_SUBSCRIPTION_EDITION_SYS_PROP));
      }
      
      @Override
      public String getPreferencesPageKey() {
        return System.getProperty(POSITRON_PREFERENCES_PAGE_KEY_PROP);
      }
    });
  }
  
  /**
   * Holder of the singleton instance.
   */
  private static final class SingletonHelper {
    /**
     * Singleton reference.
     */
    static final AIPositronInfoProvider INSTANCE = new AIPositronInfoProvider();
  }

  /**
   * Get singleton reference.
   * 
   * @return the instance
   */
  public static AIPositronInfoProvider getInstance() {
    // The holder class is initialized on the first call, which the JVM does once, so only one
    // provider is ever built.
    return SingletonHelper.INSTANCE;
  }

  /**
   * @return the info
   */
  public AIPositronInfo getInfo() {
    return info;
  }

  /**
   * @param info the info to set
   */
  @VisibleForTesting
  public void setInfo(AIPositronInfo info) {
    // Replaces the system-property based info for every caller, since the provider is shared.
    this.info = info;
  }
}
