package com.valtevik.positron.plugin.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Positron border factory.
 *
 */
public class PositronBorderFactory {

  /**
   * Private constructor.
   */
  private PositronBorderFactory() {
    // Also blocks instantiation through reflection.
    throw new UnsupportedOperationException("Instantiation of this class is not allowed!");
  }

  /**
   * The negative spacing to be applied, so that the borders widen beyond the edges of the reference panel.
   */
  private static final int MITIGATE_TITLED_BORDER_EDGE_SPACING = -2;

  /**
   * Creates a titled border that does not have the title centered.
   * @param title The text of the title.
   * @return The created border.
   */
  public static Border createTitledBorder(final String title){
    // The outer empty border has -2 left and right insets, so the titled border is drawn 2 pixels
    // past each side. On a 100 pixel wide panel it spans 104 pixels.
    return BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(0, MITIGATE_TITLED_BORDER_EDGE_SPACING, 0, MITIGATE_TITLED_BORDER_EDGE_SPACING),
        BorderFactory.createTitledBorder(title));
  }

}
