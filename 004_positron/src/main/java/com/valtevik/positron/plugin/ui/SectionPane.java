package com.valtevik.positron.plugin.ui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A section title followed by a separator line.
 */
public class SectionPane extends JPanel {

  /**
   * Constructor.
   * 
   * @param title The section title.
   * @param bold <code>true</code> to show the title in bold.
   */
  public SectionPane(String title, boolean bold) {
    super(new BorderLayout(5, 0));
    JLabel label = new JLabel(title);
    if (bold) {
      label.setFont(label.getFont().deriveFont(Font.BOLD));
    }
    add(label, BorderLayout.WEST);
    add(new JSeparator(), BorderLayout.CENTER);
    setOpaque(false);
  }
}
