package com.valtevik.positron.plugin.ui;

import java.awt.Rectangle;

import javax.swing.Scrollable;

/**
 * Positron scroll behavior
 * 
 *
 */
public interface PositronScrollable extends Scrollable {
  /**
   * Default unit increment for line scrolling if none can be determined
   */
  public static final int VERTICAL_SCROLL_UNIT_INCREMENT = 10;

  /**
   * {@inheritDoc}
   */
  @Override
  default int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    // Orientation and direction are ignored, so both axes scroll 10 pixels per unit.
    return VERTICAL_SCROLL_UNIT_INCREMENT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  default boolean getScrollableTracksViewportWidth() {
    // Maintains the content width aligned with the panel width.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  default int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    // The block step equals the unit step, so a page scroll also moves only 10 pixels.
    return VERTICAL_SCROLL_UNIT_INCREMENT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  default boolean getScrollableTracksViewportHeight() {
    // The content keeps its preferred height.
    return false;
  }

}
