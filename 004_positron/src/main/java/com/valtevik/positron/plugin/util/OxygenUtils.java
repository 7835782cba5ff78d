package com.valtevik.positron.plugin.util;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

public class OxygenUtils {
  
  private OxygenUtils() {
    
  }
  
  public static int getCurrentMajorVersion() {
    // The version string is split on dots, so "26.1" gives a major version of 26.
    String[] versionNumbers = PluginWorkspaceProvider.getPluginWorkspace().getVersion().split("\\.");
    return Integer.parseInt(versionNumbers[0]);
  }
  
  public static int getCurrentMinorVersion() {
    String[] versionNumbers = PluginWorkspaceProvider.getPluginWorkspace().getVersion().split("\\.");
    // Needs at least two dot-separated parts; "26.1" gives 1.
    return Integer.parseInt(versionNumbers[1]);
  }

}
