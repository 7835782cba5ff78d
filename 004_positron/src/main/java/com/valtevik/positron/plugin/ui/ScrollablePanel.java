/*
 * A panel with the shared scroll behaviour whose viewport is sized to the panel's preferred size.
 */
package com.valtevik.positron.plugin.ui;

import java.awt.Dimension;

import javax.swing.JPanel;

public class ScrollablePanel extends JPanel implements PositronScrollable {
  /**
   * {@inheritDoc}
   */
  @Override
  public Dimension getPreferredScrollableViewportSize() {
      return super.getPreferredSize();
  }
}
