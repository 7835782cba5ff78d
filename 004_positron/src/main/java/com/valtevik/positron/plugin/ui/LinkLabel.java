package com.valtevik.positron.plugin.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A label that looks like a link and performs an action when clicked.
 */
public abstract class LinkLabel extends JLabel {

  /**
   * Constructor.
   * 
   * @param text The link text.
   */
  protected LinkLabel(String text) {
    super("<html><u>" + text + "</u></html>");
    setForeground(new Color(0, 102, 204));
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (isEnabled()) {
          performAction();
        }
      }
    });
  }

  /**
   * Invoked when the link is clicked.
   */
  public abstract void performAction();
}
