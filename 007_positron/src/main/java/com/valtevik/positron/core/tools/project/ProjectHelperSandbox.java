package com.valtevik.positron.core.tools.project;

import com.valtevik.positron.core.plugin.Translator;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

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
        String normalizedURL = normalize(resourceURL);
        if (locations != null && normalizedURL != null) {
          for (int i = 0; i < locations.length; i++) {
            String expandedPart = normalize(utilAccess.expandEditorVariables(locations[i].trim(), null));
            // A location that expands to nothing, or to no URL, is skipped, so it cannot match every URL.
            if (expandedPart != null && !expandedPart.isEmpty()) {
              // The URL is accepted if it is the location or lies in the location's folder.
              if (normalizedURL.equals(expandedPart)
                  || normalizedURL.startsWith(expandedPart.endsWith("/") ? expandedPart : expandedPart + "/")) {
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
   * @return The URL with its path decoded and its "." and ".." segments resolved, without query and
   *         fragment, or <code>null</code> when it is no hierarchical URL.
   */
  private static String normalize(String url) {
    try {
      URL parsed = new URL(url);
      String path = URLDecoder.decode(parsed.getPath().replace("+", "%2B"), StandardCharsets.UTF_8);
      return new URI(parsed.getProtocol(), parsed.getAuthority(), path, null, null).normalize().toString();
    } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
      return null;
    }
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
