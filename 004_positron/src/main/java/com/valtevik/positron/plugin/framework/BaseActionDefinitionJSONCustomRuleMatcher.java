package com.valtevik.positron.plugin.framework;

import java.io.File;
import java.net.MalformedURLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.DocumentTypeCustomRuleMatcher;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Recognizes Positron Action definitions (JSON format).
 */
public abstract class BaseActionDefinitionJSONCustomRuleMatcher implements DocumentTypeCustomRuleMatcher {
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(BaseActionDefinitionJSONCustomRuleMatcher.class.getName());

  /**
   * A descriptive text. 
   */
  public String getDescription() {
    return "Action definitions (JSON format)";
  }

  /**
   * Method from extension point.
   */
  public boolean matches(
      String systemID, 
      String rootNamespace, 
      String rootLocalName,
      String doctypePublicID, 
      Attributes rootAttributes) {
    // Stays false for a null system ID or one not ending in ".json".
    boolean matches = false;
  
    if (logger.isDebugEnabled()) {
      logger.debug("test matches {} sys {} root {}", this, systemID, rootLocalName);
      if (rootAttributes != null) {
        int len = rootAttributes.getLength();
        for (int i = 0; i < len; i++) {
          logger.debug("Attr {} = {}", rootAttributes.getQName(i), rootAttributes.getValue(i));
        }
      }
    }

    if (systemID != null && systemID.endsWith(".json")) {
      // Match the actions folder location
      // Ex: actions from the server are located under ".../resources/actions/...-actions.json"
      
      final boolean isActionDefinedOnServer = systemID.contains("/resources/actions") && systemID.endsWith("-actions.json");
      if (isActionDefinedOnServer) {
        
        matches = true;
        
      } else {
        PluginWorkspace pw = PluginWorkspaceProvider.getPluginWorkspace();
  
        // Without a plugin workspace the actions folder check is skipped.
        if (pw != null) {
          matches = isLocalAction(systemID, pw);
        } 
      }
      
      // Only these two root names are handled; any other root never matches.
      boolean isObject = "JSON".equals(rootLocalName);
      boolean isArray = "array".equals(rootLocalName);
      
      if ((isObject || isArray) && (matches || systemID.contains("/Untitled"))) {
        // With no root attributes the result depends only on which subclass runs.
        if (rootAttributes == null || rootAttributes.getLength() == 0) {
          // No information, depend on class capabalities 
          matches = matchJSONArray();
        } else {
          matches = matchTopProps(rootAttributes, isArray);
        }
        
        // Untitled file
        if (systemID.contains("/Untitled")) {
          // Even an empty attribute list is re-checked here, and it yields false because
          // "topProperties" is absent.
          if (rootAttributes != null) {
            matches = matchTopProps(rootAttributes, isArray);
          }
        }
  
      } else {
        matches = false;
      }
    }

    logger.debug("Matches {}", matches);

    return matches;
  }

  /**
   * Check if the given system ID points to a file in the actions' folder.
   * 
   * @param systemID The file system ID.
   * @param pw The plugin workspace.
   * 
   * @return <code>true</code> if the file is located in the actions folder.
   */
  private boolean isLocalAction(String systemID, PluginWorkspace pw) {
    boolean matches = false;
    // The default "${pd}/positron-ai-actions" is resolved below through editor variable expansion.
    String actionsFolderPath = pw.getOptionsStorage().getOption(
        "oxygen.positron.plugin.actions.folder",
        "${pd}/positron-ai-actions"
    );

    logger.debug("Actions folder path from options: {}", actionsFolderPath);
    
    if (actionsFolderPath != null && !actionsFolderPath.isEmpty()) {
      // Backslashes become forward slashes before expansion so the path can be compared with
      // URL-form system IDs.
      actionsFolderPath = actionsFolderPath.replace('\\', '/');
      actionsFolderPath = pw.getUtilAccess().expandEditorVariables(actionsFolderPath, null);
      try {
        // Turns the path into URL form, as system IDs use; on failure the expanded path is still
        // used.
        actionsFolderPath = URLUtil.correct(new File(actionsFolderPath)).toExternalForm();
      } catch (MalformedURLException e) {
        logger.warn("Could not correct action folder path!", e);
      }
      
      logger.debug("Actions folder path expanded: {}", actionsFolderPath);
      
      // This is a plain substring test, so the folder URL may appear anywhere in the system ID.
      matches = systemID.contains(actionsFolderPath);
    }
    return matches;
  }

  /**
   * Checks if those are top properties of a Positron action.
   * 
   * @param rootAttributes Top level attributes.
   * @param isArray Array flag.
   * 
   * @return <code>true</code> if accepted.
   */
  private boolean matchTopProps(Attributes rootAttributes, boolean isArray) {
    boolean matches = false;
    
    // All checks are substring tests on one string: it needs "id", "title", "type" or
    // "output-action", and "prompt", "prompt_ref" or "context".
    String topProps = rootAttributes.getValue("topProperties");
    if (topProps != null 
        && topProps.contains("id") 
        && topProps.contains("title")
        && (topProps.contains("type") || topProps.contains("output-action"))
        && (topProps.contains("prompt") || topProps.contains("prompt_ref") || topProps.contains("context"))) {
      // Array roots are accepted only by the array matcher, object roots only by the single-object
      // matcher.
      if (isArray) {
        matches = matchJSONArray();
      } else {
        matches = !matchJSONArray();
      }
    }
    return matches;
  }
  
  /**
   * If array match, otherwise JSON object single action match.
   * 
   * @return <code>true</code> if array match.
   */
  protected abstract boolean matchJSONArray();
}
