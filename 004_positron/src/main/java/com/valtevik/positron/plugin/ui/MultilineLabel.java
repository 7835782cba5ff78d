package com.valtevik.positron.plugin.ui;

import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only label that wraps its text on several lines.
 */
public class MultilineLabel extends JTextArea {

  /**
   * Constructor.
   */
  public MultilineLabel() {
    this("");
  }

  /**
   * Constructor.
   * 
   * @param text The label text.
   */
  public MultilineLabel(String text) {
    this(text, false);
  }

  /**
   * Constructor.
   * 
   * @param text The label text.
   * @param bold <code>true</code> to show the text in bold.
   */
  public MultilineLabel(String text, boolean bold) {
    super(text);
    setEditable(false);
    setFocusable(false);
    setLineWrap(true);
    setWrapStyleWord(true);
    setOpaque(false);
    setBorder(null);
    Font font = UIManager.getFont("Label.font");
    if (font != null) {
      setFont(bold ? font.deriveFont(Font.BOLD) : font);
    }
  }
}
