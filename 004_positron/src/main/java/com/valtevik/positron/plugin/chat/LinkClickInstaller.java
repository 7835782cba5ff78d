package com.valtevik.positron.plugin.chat;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;

import com.valtevik.positron.core.auth.BrowserOpener;

/**
 * Makes the web links in a text area open in the browser when clicked.
 */
public class LinkClickInstaller {

  /**
   * A web link.
   */
  private static final Pattern LINK = Pattern.compile("https?://[^\\s<>\"')\\]]+");

  private LinkClickInstaller() {
  }

  /**
   * Open the link under the mouse when the text area is clicked, and show the hand cursor over links.
   * 
   * @param textArea The text area.
   */
  public static void addLinkClickListener(JTextArea textArea) {
    MouseAdapter listener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        String link = getLinkAt(textArea, e);
        if (link != null) {
          new BrowserOpener().openWebpage(link);
        }
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        textArea.setCursor(getLinkAt(textArea, e) != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            : Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
      }
    };
    textArea.addMouseListener(listener);
    textArea.addMouseMotionListener(listener);
  }

  /**
   * @return The link under the mouse, or <code>null</code>.
   */
  static String getLinkAt(JTextArea textArea, MouseEvent e) {
    int offset = textArea.viewToModel2D(e.getPoint());
    Matcher matcher = LINK.matcher(textArea.getText());
    while (matcher.find()) {
      if (matcher.start() <= offset && offset < matcher.end()) {
        return matcher.group();
      }
    }
    return null;
  }
}
