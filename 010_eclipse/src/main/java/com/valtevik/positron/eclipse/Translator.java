/*
 * Adapts the core translator to this plugin, answering key lookups and existence checks from one
 * resource bundle created per instance.
 */
package com.valtevik.positron.eclipse;

import com.valtevik.positron.eclipse.i18n.PositronPluginResourceBundle;

public class Translator extends com.valtevik.positron.core.plugin.Translator {
  private PositronPluginResourceBundle rb = new PositronPluginResourceBundle();
  
  @Override
  public String getTranslation(String key) {
    return  rb.getMessage(key);
  }
  
  public boolean hasTranslation(String key) {
    return rb.hasMessage(key);
  }
}
