package com.valtevik.positron.connector.util;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

public class AIServiceUtil {

  protected static final int DEFAULT_REQUEST_TIMEOUT = 600;

  /**
   * Private constructor - hide the implicit public one.
   */
  private AIServiceUtil() {
  }
  
  /**
   * 
   * @return Get the response read timeout configuration, as milliseconds. It avoids caching, so it take
   * the value set by the user even if this was changed while the application was running.
   */
  public static int getAIClientReadTimeout(){
    // The option is stored in seconds. The default of 600 seconds is returned as 600000 ms.
    int timeoutInSeconds = DEFAULT_REQUEST_TIMEOUT;

    final PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWorkspace != null) {
      WSOptionsStorage optionsStorage = pluginWorkspace.getOptionsStorage();
      if (optionsStorage != null) {
        String optionValue = optionsStorage.getOption(
            "oxygen.positron.plugin.connection.read.timeout", String.valueOf(DEFAULT_REQUEST_TIMEOUT));

        if (optionValue != null) {
          // Non-numeric text throws NumberFormatException here. It does not fall back to the
          // default.
          timeoutInSeconds = Integer.valueOf(optionValue);
        }
      }
    }
    
    // For example, 30 seconds gives 30000. Values above about 2147483 seconds overflow int.
    return timeoutInSeconds * 1000;
  }
}
