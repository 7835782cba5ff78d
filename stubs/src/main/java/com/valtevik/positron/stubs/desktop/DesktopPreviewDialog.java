/* Part of the desktop host stand-in: the host's preview of changes to several files (each file's text before and
   after, side by side), where the user keeps or leaves out the changes of each file. */
package com.valtevik.positron.stubs.desktop;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * A modal dialog: one check box a file (clicking it shows the file's change), the accept button and Cancel.
 */
final class DesktopPreviewDialog {

  private DesktopPreviewDialog() {
  }

  /**
   * @param files Each file mapped to a file holding its new text.
   *
   * @return The files whose changes the user kept, or null if the user cancelled.
   */
  static List<URL> show(JFrame owner, String title, String acceptText, LinkedHashMap<URL, URL> files) {
    JDialog dialog = new JDialog(owner, title, true);
    JTextArea before = new JTextArea(20, 40);
    JTextArea after = new JTextArea(20, 40);
    before.setEditable(false);
    after.setEditable(false);
    JPanel list = new JPanel(new GridLayout(0, 1));
    Map<JCheckBox, URL> boxes = new LinkedHashMap<>();
    files.forEach((file, changed) -> {
      JCheckBox box = new JCheckBox(file.getPath().substring(file.getPath().lastIndexOf('/') + 1), true);
      box.addActionListener(e -> {
        before.setText(read(file));
        after.setText(read(changed));
      });
      boxes.put(box, file);
      list.add(box);
    });
    if (!files.isEmpty()) {
      Map.Entry<URL, URL> first = files.entrySet().iterator().next();
      before.setText(read(first.getKey()));
      after.setText(read(first.getValue()));
    }
    List<List<URL>> result = new ArrayList<>();
    JButton accept = new JButton(acceptText);
    accept.addActionListener(e -> {
      List<URL> kept = new ArrayList<>();
      boxes.forEach((box, file) -> {
        if (box.isSelected()) {
          kept.add(file);
        }
      });
      result.add(kept);
      dialog.dispose();
    });
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> dialog.dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(accept);
    buttons.add(cancel);
    dialog.add(new JScrollPane(list), BorderLayout.WEST);
    dialog.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(before), new JScrollPane(after)), BorderLayout.CENTER);
    dialog.add(buttons, BorderLayout.SOUTH);
    dialog.pack();
    dialog.setLocationRelativeTo(owner);
    dialog.setVisible(true);
    return result.isEmpty() ? null : result.get(0);
  }

  private static String read(URL url) {
    try (InputStream in = url.openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return e.toString();
    }
  }
}
