package com.valtevik.positron.eclipse.utils;

import com.valtevik.positron.core.auth.BrowserOpener;

import lombok.AllArgsConstructor;

import org.eclipse.swt.widgets.Display;

/**
 * Opens a link.
 *
 */
@AllArgsConstructor
public class LinkOpener {
  /**
   * Allows opening a web page in a browser.
   */
  private BrowserOpener opener;
  
  /**
   * Allows opening a link.
   * 
   * @param uri The link.
   */
  public void openLink(String uri) {
    // This value is an internal marker, not a web link. It opens the AI service preference page on
    // the UI thread.
    if ("marker.open.config.page.action".equals(uri)) {
      Display display = Display.getDefault();
      display.asyncExec(() -> PositronUtilities.showPreferences(display.getActiveShell(),
          "AIServicePreferencePage", new String[] {"AIServicePreferencePage"}));
    } else {
      // Every other value is handed to the BrowserOpener as a web page to open.
      opener.openWebpage(uri);
    }
  }
}
