/*
 * When the workspace starts, installs the SWT-backed UI executor, migrates encrypted options,
 * hands the workspace to the chat configurator and adds the plugin's bundled frameworks folder to
 * the global list of additional frameworks directories. When it stops, it saves the function
 * executor cache. The frameworks step writes the property back only when the bundle path resolved
 * and is not already listed, so repeated starts leave the list unchanged.
 */
package com.valtevik.positron.eclipse.access;

import com.valtevik.positron.core.SafeUIExecutor;
import com.valtevik.positron.eclipse.PositronPlugin;
import com.valtevik.positron.eclipse.chat.ChatConfigurator;
import com.valtevik.positron.eclipse.preferences.EncryptedOptionsMigrator;
import com.valtevik.positron.functions.SaxonAIFunctionExecutor;
import com.valtevik.workspace.api.eclipse.EclipsePluginWorkspace;
import com.valtevik.workspace.api.eclipse.EclipseWorkspaceAccessPluginExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.core.runtime.FileLocator;

import ro.sync.basic.util.URLUtil;

/**
 * Extension for Eclipse workspace access.
 */
@Slf4j
public class WSPluginExtensionImpl implements EclipseWorkspaceAccessPluginExtension {

  public void pluginStarted(EclipsePluginWorkspace pluginWorkspace) {
    log.debug("Extension started");
    SafeUIExecutor.setInstance(new ECSafeUIExecutor());
    // Migrate the encrypted options, if needed
    new EncryptedOptionsMigrator(pluginWorkspace.getOptionsStorage()).migrateIfNeeded();
    ChatConfigurator.getInstance().setPluginWorkspace(pluginWorkspace);
    
    setAiFrameworksDir(pluginWorkspace);
  }

  public void pluginStopping() {
    SaxonAIFunctionExecutor.saveCache();
  }
  
  private void setAiFrameworksDir(EclipsePluginWorkspace pluginWorkspace) {
    String aiFrameworksPath = null;
    
    try {
      aiFrameworksPath = URLUtil
          .getCanonicalFileFromFileUrl(FileLocator.resolve(PositronPlugin.getDefault().getBundle().getEntry("/frameworks")))
          .getAbsolutePath();
    } catch (IOException e) {
      // On failure the path stays null and the global property is left untouched.
      log.debug("Failed to resolve frameworks path", e);
    }

    Object additionalFrameworksObj = pluginWorkspace.getGlobalObjectProperty("additional.frameworks.directories");
    // Any value that is not a String array, including null, counts as an empty list.
    String[] paths = additionalFrameworksObj instanceof String[]
        ? (String[]) additionalFrameworksObj
        : new String[0];
        
    // Copied into an ArrayList because the Arrays.asList view is fixed-size and add would throw.
    List<String> frameworksPaths = new ArrayList<>(Arrays.asList(paths));
    if (aiFrameworksPath != null && !frameworksPaths.contains(aiFrameworksPath)) {
      // Example: existing {"/a"} and resolved "/p" give {"/a", "/p"}; if "/p" is already listed,
      // nothing is written.
      frameworksPaths.add(aiFrameworksPath);
      pluginWorkspace.setGlobalObjectProperty("additional.frameworks.directories", frameworksPaths.toArray(new String[0]));
    }
          
  }  
}
