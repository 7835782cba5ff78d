/* Part of the desktop host stand-in: the host's comparison of two texts (its diff performer, a character diff by
   java-diff-utils) and its diff window, which shows two files side by side with their differences marked and saves
   the left one. */
package com.valtevik.positron.stubs.desktop;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

import ro.sync.diff.api.DiffException;
import ro.sync.diff.api.Difference;
import ro.sync.diff.api.DifferencePerformer;

/**
 * The host's diff: the differences of two texts, and the window comparing two files.
 */
public final class DesktopDiff {

  /** The host's diff performer: compares the two texts character by character. */
  static final DifferencePerformer PERFORMER = (left, right, leftType, rightType, ancestor, options, progress) -> {
    try {
      return diff(read(left), read(right));
    } catch (IOException e) {
      throw new DiffException(e.getMessage());
    }
  };

  private static final DefaultHighlighter.DefaultHighlightPainter CHANGED =
      new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 220, 160));

  private DesktopDiff() {
  }

  /**
   * @return The differences: each a range of the left text replaced by a range of the right text.
   */
  public static List<Difference> diff(String left, String right) {
    List<Difference> differences = new ArrayList<>();
    for (AbstractDelta<Character> delta : DiffUtils.diff(chars(left), chars(right)).getDeltas()) {
      differences.add(new Difference(delta.getSource().getPosition(), delta.getSource().getPosition() + delta.getSource().size(),
          delta.getTarget().getPosition(), delta.getTarget().getPosition() + delta.getTarget().size()));
    }
    return differences;
  }

  private static List<Character> chars(String text) {
    return text.chars().mapToObj(c -> (char) c).collect(Collectors.toList());
  }

  private static String read(Reader reader) throws IOException {
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[8192];
    for (int n; (n = reader.read(buffer)) > 0;) {
      text.append(buffer, 0, n);
    }
    return text.toString();
  }

  /**
   * Opens the diff window on two files: the left one may be edited and saved, the right one is read only. Its File
   * menu holds Save and the host's File/File_Close action.
   *
   * @return The window.
   */
  static JFrame open(DesktopWorkspace workspace, String leftTitle, URL leftURL, String rightTitle, URL rightURL)
      throws IOException {
    JTextArea left = new JTextArea(read(leftURL));
    JTextArea right = new JTextArea(read(rightURL));
    right.setEditable(false);
    JFrame frame = new JFrame(leftTitle + " / " + rightTitle);
    Action save = new AbstractAction("Save") {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        URLConnection connection;
        try {
          connection = leftURL.openConnection();
          connection.setDoOutput(true);
          try (OutputStream out = connection.getOutputStream()) {
            out.write(left.getText().getBytes(StandardCharsets.UTF_8));
          }
        } catch (IOException ex) {
          workspace.showErrorMessage("Cannot save " + leftURL + ": " + ex.getMessage());
        }
      }
    };
    Action close = new AbstractAction("Close") {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent e) {
        frame.dispose();
      }
    };
    workspace.registerAction("File/File_Close", close, null);
    JMenuBar bar = new JMenuBar();
    JMenu file = new JMenu("File");
    file.add(save);
    file.add(close);
    bar.add(file);
    frame.setJMenuBar(bar);
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, titled(leftTitle, left), titled(rightTitle, right));
    split.setResizeWeight(0.5);
    frame.add(split);
    left.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      @Override
      public void insertUpdate(javax.swing.event.DocumentEvent e) {
        mark(left, right);
      }

      @Override
      public void removeUpdate(javax.swing.event.DocumentEvent e) {
        mark(left, right);
      }

      @Override
      public void changedUpdate(javax.swing.event.DocumentEvent e) {
        // Attributes only.
      }
    });
    mark(left, right);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setSize(900, 500);
    frame.setLocationRelativeTo(workspace.getFrame());
    frame.setVisible(true);
    return frame;
  }

  private static JPanel titled(String title, JTextArea area) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel(title), BorderLayout.NORTH);
    panel.add(new JScrollPane(area), BorderLayout.CENTER);
    return panel;
  }

  /**
   * Marks the differences of the two texts in both areas.
   */
  private static void mark(JTextArea left, JTextArea right) {
    left.getHighlighter().removeAllHighlights();
    right.getHighlighter().removeAllHighlights();
    try {
      for (Difference d : diff(left.getText(), right.getText())) {
        left.getHighlighter().addHighlight(d.getLeftIntervalStart(), d.getLeftIntervalEnd(), CHANGED);
        right.getHighlighter().addHighlight(d.getRightIntervalStart(), d.getRightIntervalEnd(), CHANGED);
      }
    } catch (BadLocationException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  private static String read(URL url) throws IOException {
    try (InputStream in = url.openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
