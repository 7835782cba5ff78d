package com.valtevik.positron.plugin.util;

import java.awt.Color;

/**
 * Colors used by the plugin components.
 */
public class Colors {

  /**
   * The line above the information panels.
   */
  public static final Color INFO_PANEL_TOP_BORDER = new Color(200, 200, 200);

  private Colors() {
  }
}
