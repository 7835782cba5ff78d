package com.valtevik.positron.core.tools.project;

import com.valtevik.positron.core.plugin.Translator;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * The RAG helper.
 *
 */
public class ProjectHelperSandbox {
  /**
   * @param resourceURL The URL to check.
   * 
   * @return <code>true</code> if this URL is accepted by the configured sandbox for RAG.
   */
  public static boolean accept(String resourceURL) {
    PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
    WSOptionsStorage optionsStorage = pw.getOptionsStorage();
    UtilAccess utilAccess = pw.getUtilAccess();
    // Without options storage or util access, every URL is accepted.
    if (optionsStorage != null && utilAccess != null) {
      boolean accept = false;
      // Restrict platform functions to read docs from locations defined in the "sandbox".
      String enableRAGFunctionsOptionVal = optionsStorage.getOption("oxygen.positron.plugin.enable.rag",
          String.valueOf(true));
      boolean areRAGFunctionsEnabled = Boolean.parseBoolean(enableRAGFunctionsOptionVal);

      String enableLimitReadWriteAccessOptionVal = optionsStorage.getOption("oxygen.positron.plugin.enable.sandbox.rag",
          String.valueOf(true));
      boolean isLimitReadWriteAccessEnabled = Boolean.parseBoolean(enableLimitReadWriteAccessOptionVal);

      String readWriteLocations = optionsStorage.getOption("oxygen.positron.plugin.retrieval.sandbox.rag",
          "${pdu}, ${rootMapDirURL}");
      // An empty or absent location list accepts every URL, even when RAG is disabled. When RAG is
      // disabled and locations are set, accept stays false.
      if ((areRAGFunctionsEnabled && !isLimitReadWriteAccessEnabled)
          || readWriteLocations == null
          || readWriteLocations.isEmpty()) {
        accept = true;
      } else if (areRAGFunctionsEnabled) {
        // Locations are comma-separated and trimmed, then editor variables are expanded. With the
        // default, "${pdu}" and "${rootMapDirURL}" are each resolved.
        String[] locations = readWriteLocations.split(",");
        if (locations != null) {
          for (int i = 0; i < locations.length; i++) {
            String expandedPart = utilAccess.expandEditorVariables(locations[i].trim(), null);
            // A location that expands to nothing is skipped, so it cannot match every URL.
            if (expandedPart != null && !expandedPart.isEmpty()) {
              // This is a substring test. The URL is accepted if the expanded location appears
              // anywhere in it, not only at its start.
              if (resourceURL.contains(expandedPart)) {
                accept = true;
                break;
              }
            }
          }
        }
      }
      return accept;
    }
    
    return true;
  }
  
  /**
   * @param url The URL.
   * 
   * @return The access denied message.
   */
  public static String getAccessDeniedMessage(String url) {
    Translator translator = Translator.getInstance();
    return translator.getTranslation("access_denied") + ": '"
        + URLUtil.clearUserInfo(url)
        + "'. " + translator.getTranslation("Sandbox_access_denied_info");
  }
}
