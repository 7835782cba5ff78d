/*
 * Eclipse UI plugin activator that stores the instance it constructs in a static field so
 * getDefault can return it, and on start looks for an installed bundle with one of three required
 * symbolic names at version 27.1.0 or newer. Only when such a bundle is found does it run the
 * parent start and install this plugin's Translator as the shared core translator. Otherwise it
 * asks the user and, if they confirm, opens a browser window on the marketplace page. getPluginID
 * caches the bundle's symbolic name and falls back to the constant when the lookup fails.
 */
package com.valtevik.positron.eclipse;

import com.valtevik.positron.eclipse.utils.SWTUtils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class PositronPlugin extends AbstractUIPlugin {

  /**
   * The plugin ID.
   */
  public static final String POSITRON_PLUGIN_ID = "com.valtevik.ai.positron";

  /**
   * The shared instance.
   */
  private static PositronPlugin plugin;

	/**
	 * The ID of this plugin.
	 */
	private static String pluginID = null;
	
  public PositronPlugin() {
    plugin = this;
  }

  public static PositronPlugin getDefault() {
    return plugin;
  }

  public static String getPluginID() {
    if (pluginID == null) {
      try{
        // Any exception, such as a null default instance, falls back to the constant; the result
        // is cached either way, so the lookup is never retried.
        pluginID = getDefault().getBundle().getSymbolicName();
      } catch (Exception t) {
        pluginID = POSITRON_PLUGIN_ID;
      }
    }
    return pluginID;
  }

  @Override
  public void start(BundleContext context) throws Exception {
    List<String> OXYGEN_PLUGINS = List.of("com.valtevik.editor", "com.valtevik.author", "com.valtevik.developer");
    Version minVersion = new Version("27.1.0");
    
    // findFirst keeps the first match in array order, so when several listed bundles are installed
    // only that one's version is checked.
    Bundle oxygenBundle = Arrays.stream(context.getBundles())
    		.filter(b -> OXYGEN_PLUGINS.contains(b.getSymbolicName()))
    		.findFirst()
    		.orElse(null);
    
    boolean compatibleOxygenPluginFound = false;
    // Version compares major, minor, then micro: 27.0.9 is below 27.1.0 and shows the dialog,
    // while 28.0.0 passes.
    if (oxygenBundle != null && oxygenBundle.getVersion().compareTo(minVersion) >= 0) { 
    	compatibleOxygenPluginFound = true;
    }
    
    if (!compatibleOxygenPluginFound) {
    	// In this branch neither the parent start nor the translator setup runs.
    	showInstallationDialog();
    } else {
      super.start(context);
      
      com.valtevik.positron.core.plugin.Translator.setInstance(new Translator());
    }
  }

  private void showInstallationDialog() {
    String message = "This plugin requires the Oxygen XML plugin (Editor, Developer, or Author) version 27.1 or newer to also be installed. "
          + "Click OK to install it from the Marketplace.";
    boolean confirm = SWTUtils.showConfirmMessage(SWTUtils.getShell(), 
       "Oxygen XML plugin required", message); //$NON-NLS-1$
    
    if (confirm) {
      // The shell is not modal, so the method returns as soon as the window opens.
      Shell browserShell = new Shell(SWTUtils.getShell(), SWT.DIALOG_TRIM);
      browserShell.setText("Oxygen XML Editor plugin"); //$NON-NLS-1$
      browserShell.setLayout(new FillLayout());
      browserShell.setSize(1000, 800);
      Browser browser = SWTUtils.createBrowser(browserShell, SWT.NONE);
      browser.setUrl("https://marketplace.eclipse.org/content/oxygen-xml-editor");
      browserShell.open();
    }
  }
  
}
