package com.valtevik.positron.plugin.ui;

import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * A scroll pane with Positron scrollbehavior
 * 
 *
 */
public class PositronScrollPane implements PositronScrollable {
  final JScrollPane scrollPane;

  /**
   * Constructor.
   * 
   * @param view The component to be displayed.
   */
  public PositronScrollPane(JComponent view) {
    // The horizontal scroll bar is never shown, which matches the view tracking the viewport
    // width.
    scrollPane = UIUtil.createScrollPane(view,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Dimension getPreferredScrollableViewportSize() {
    // The viewport size is the scroll pane's whole preferred size, borders included.
    return scrollPane.getPreferredSize();
  }

  /**
   * @return The scroll pane.
   */
  public JScrollPane getScrollPane() {
    return scrollPane;
  }
  
  /**
   * Set the scroll pane border.
   * 
   * @param border The border.
   */
  public void setBorder(Border border) {
    scrollPane.setBorder(border);
  }
}
