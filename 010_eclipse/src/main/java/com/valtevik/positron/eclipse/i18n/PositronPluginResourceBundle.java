package com.valtevik.positron.eclipse.i18n;

import com.valtevik.positron.eclipse.PositronPlugin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * Provides localized messages to the Plugin domain.
 */
public class PositronPluginResourceBundle implements PluginResourceBundle {
    
  /**
   * Locale properties.
   */
  private Properties props = null;
  
  /**
   * Constructor.
   */
  public PositronPluginResourceBundle() {
    // On an I/O failure props stays null, and every lookup then returns the key itself.
    try {
      addTranslations(
          URLUtil.getCanonicalFileFromFileUrl(
              FileLocator.resolve(
                  PositronPlugin.getDefault().getBundle().getEntry("/")
                  )
              )
          );
    } catch (IOException e) {
      // Plugin path is invalid.
    }
  }

  /**
   * Add translations from the plugin's translation file.
   * 
   * @param pluginDir The plugin root directory.
   */
  private void addTranslations(File pluginDir) {
    // The translation file path is relative to the plugin root directory.
    File i18nFile = new File(pluginDir, "i18n/translation.xml");

    if (i18nFile.exists()) {
      try {
        props = TranslationsParser.getProperties(URLUtil.correct(i18nFile).toString());
      } catch (MalformedURLException e) {
        // pluginPath is invalid.
      }
    }
  }

  @Override
  public String getMessage(String key) {
    // A missing key yields the key itself, never null.
    return props != null ? props.getProperty(key, key) : key;
  }

  @Override
  public boolean hasMessage(String key) {
    // Always false when no translation file was loaded.
    return props != null && props.containsKey(key);
  }
}
