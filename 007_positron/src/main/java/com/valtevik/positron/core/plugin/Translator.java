package com.valtevik.positron.core.plugin;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Gives the translated texts of the core. By default the texts come from the plugin's resource
 * bundle in the host; a plugin may install its own translator with {@link #setInstance(Translator)}.
 */
public class Translator {
  
  /**
   * The translator in use.
   */
  private static Translator instance;
  
  /**
   * @return The translator in use. Never null.
   */
  public static synchronized Translator getInstance() {
    if (instance == null) {
      instance = new Translator();
    }
    return instance;
  }
  
  /**
   * @param translator The translator to use from now on.
   */
  public static synchronized void setInstance(Translator translator) {
    instance = translator;
  }
  
  /**
   * @param key The translation key.
   * 
   * @return The translated text, or the key itself when there is no translation for it.
   */
  public String getTranslation(String key) {
    String message = null;
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    if (pluginWorkspace instanceof StandalonePluginWorkspace) {
      PluginResourceBundle resourceBundle = ((StandalonePluginWorkspace) pluginWorkspace).getResourceBundle();
      if (resourceBundle != null) {
        message = resourceBundle.getMessage(key);
      }
    }
    return message != null ? message : key;
  }
  
  /**
   * @param key The translation key.
   * 
   * @return <code>true</code> if there is a text for the key other than the key itself.
   */
  public boolean hasTranslation(String key) {
    return !key.equals(getTranslation(key));
  }
}
