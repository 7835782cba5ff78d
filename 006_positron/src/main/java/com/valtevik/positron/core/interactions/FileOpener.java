package com.valtevik.positron.core.interactions;

import java.net.URL;

/**
 * Interface that represent a file opener.
 */
public interface FileOpener {
  /**
   * Opens a given URL.
   * 
   * @param url The URL to be opened.
   */
  void open(URL url);
}
