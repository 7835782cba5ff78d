package com.valtevik.positron.core.auth;

import java.awt.Desktop;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens web pages in the system browser.
 */
public class BrowserOpener {
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(BrowserOpener.class);
  
  /**
   * Opens the page in the system browser. Failures are only logged.
   * 
   * @param url The page address.
   */
  public void openWebpage(String url) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(url));
      } else {
        logger.warn("Cannot open a browser for {}", url);
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }
}
