package com.valtevik.positron.plugin.diff;

/**
 * The possible identifiers for the preview URL.
 *
 */
public class VersionIdentifier {
  /**
   * Used as the host of preview URLs; only CURRENT can be saved back.
   */
  public static final String CURRENT = "Current";
  public static final String MODIFIED = "Modified";
  
  private VersionIdentifier() {
  }

}
