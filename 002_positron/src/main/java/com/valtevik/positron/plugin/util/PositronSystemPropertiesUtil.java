package com.valtevik.positron.plugin.util;

/**
 * System properties access.
 */
public class PositronSystemPropertiesUtil {
  
  private static final String POSITRON_DEV_MODE_SYS_PROP = "ai.positron.devmode";
  
  private PositronSystemPropertiesUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!"); //$NON-NLS-1$
  }
  /**
   * Check if positron development mode is activated.
   * 
   * @return <code>true</code> if positron is in development mode.
   */
  public static boolean isDevMode() {
    // True only for the value "true" in any letter case, e.g. -Dai.positron.devmode=true; unset or
    // any other value is false.
    return Boolean.parseBoolean(System.getProperty(POSITRON_DEV_MODE_SYS_PROP));
  }
}
