package com.valtevik.positron.core.interactions;

import java.net.URL;

/**
 * Simple functionality to provide the location of the current file.
 *
 */
public interface EditorLocationProvider {

  /**
   * 
   * @return The current author URL location.
   */
  URL getEditorLocation();

}
