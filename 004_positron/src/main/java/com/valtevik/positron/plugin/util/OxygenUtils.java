/*
 * Reads the host workspace's version string, splits it at each dot, and parses the first part as
 * the major number and the second as the minor.
 */
package com.valtevik.positron.plugin.util;

import ro.sync.basic.util.NumberFormatException;
import ro.sync.basic.util.NumberParserUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

public class OxygenUtils {
  
  private OxygenUtils() {
    
  }
  
  public static int getCurrentMajorVersion() throws NumberFormatException {
    String[] versionNumbers = PluginWorkspaceProvider.getPluginWorkspace().getVersion().split("\\.");
    // The imported NumberFormatException belongs to ro.sync.basic.util, not java.lang, so callers
    // must handle it as a checked exception.
    return NumberParserUtil.parseInt(versionNumbers[0]);
  }
  
  public static int getCurrentMinorVersion() {
    String[] versionNumbers = PluginWorkspaceProvider.getPluginWorkspace().getVersion().split("\\.");
    return Integer.parseInt(versionNumbers[1]);
  }

}
