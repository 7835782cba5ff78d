package com.valtevik.positron.actions.dialog.internal;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain document that breaks long lines at the last space before a fixed width, so a text
 * area without line wrap keeps a compact width.
 */
public class CustomWrapDocument extends PlainDocument {

  /**
   * The maximum number of characters on a line.
   */
  private static final int MAX_LINE_LENGTH = 80;

  @Override
  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    if (str != null) {
      StringBuilder wrapped = new StringBuilder();
      for (String line : str.split("\n", -1)) {
        if (wrapped.length() > 0) {
          wrapped.append('\n');
        }
        while (line.length() > MAX_LINE_LENGTH) {
          int breakAt = line.lastIndexOf(' ', MAX_LINE_LENGTH);
          if (breakAt <= 0) {
            breakAt = MAX_LINE_LENGTH;
          }
          wrapped.append(line, 0, breakAt).append('\n');
          line = line.substring(breakAt).trim();
        }
        wrapped.append(line);
      }
      str = wrapped.toString();
    }
    super.insertString(offs, str, a);
  }
}
