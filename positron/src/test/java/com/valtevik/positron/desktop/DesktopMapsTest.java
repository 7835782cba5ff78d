/*
 * Writes a DITA map with one topic reference into a maps folder under the shared host's folder and
 * opens it. It then sends a context-menu press on the topic's row in the first showing tree of the
 * main frame. The test checks that the popup's first entry is a submenu ending with the translated
 * refactor title plus an ellipsis, and that its last entry is the translated Exclude from AI item.
 * Finally it clicks that item and reads the .ai-ignore file written beside the map.
 */
package com.valtevik.positron.desktop;

import static com.valtevik.positron.desktop.DesktopHost.find;
import static com.valtevik.positron.desktop.DesktopHost.onEdt;
import static com.valtevik.positron.desktop.DesktopHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.stubs.desktop.DesktopHostLauncher;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;

/**
 * The desktop plugin's actions in the context menu of a map in the DITA Maps Manager.
 */
class DesktopMapsTest {

  @Test
  void mapContextMenuOffersRefactoringAndExcludesTheSelectedTopic() throws Exception {
    DesktopHostLauncher host = DesktopHost.start();
    File folder = new File(DesktopHost.dir, "maps");
    folder.mkdirs();
    // The referenced topic must exist beside the map; its content is the shared sample.
    Files.writeString(new File(folder, "first.dita").toPath(), DesktopHost.SAMPLE);
    URL map = new File(folder, "guide.ditamap").toURI().toURL();
    Files.writeString(new File(folder, "guide.ditamap").toPath(), "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
        + "<map>\n  <title>Guide</title>\n  <topicref href=\"first.dita\" navtitle=\"First\"/>\n</map>\n");
    onEdt(() -> host.getWorkspace().open(map));
    // The first showing JTree in the frame is taken as the map's tree.
    JTree tree = waitFor(() -> find(host.getWindow().getFrame(), JTree.class, t -> true).stream().findFirst().orElse(null), "the map's tree");
    // The context-menu gesture on the topic's row.
    onEdt(() -> {
      // Row 1 is taken as the topic's row; getRowBounds returns null when the tree has fewer rows,
      // and the next line would then throw.
      Rectangle row = tree.getRowBounds(1);
      // The last argument, popupTrigger true, marks the press as the context-menu gesture; the
      // point lies one pixel inside the row.
      tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, row.x + 1, row.y + 1, 1, true));
      return null;
    });
    // Any showing popup in any window is accepted, so a leftover popup from another test would be
    // picked first.
    JPopupMenu popup = waitFor(() -> Arrays.stream(Window.getWindows())
        .flatMap(w -> find(w, JPopupMenu.class, p -> true).stream()).findFirst().orElse(null), "the context menu");
    // "Refactor with AI..." goes at the end of the host's Refactoring submenu, "Exclude from AI" at the menu's end.
    JMenu refactoring = (JMenu) popup.getComponent(0);
    // Compared with the last entry of the first submenu; the cast above throws if the popup's
    // first entry is not a JMenu.
    assertEquals(Translator.getInstance().getTranslation("Refactor_Title") + "...",
        ((JMenuItem) refactoring.getMenuComponent(refactoring.getMenuComponentCount() - 1)).getText());
    JMenuItem exclude = (JMenuItem) popup.getComponent(popup.getComponentCount() - 1);
    assertEquals(Translator.getInstance().getTranslation("Exclude_from_AI"), exclude.getText());
    onEdt(() -> {
      exclude.doClick();
      // Closing the popup keeps later lookups of showing popups in the shared host from finding
      // it.
      popup.setVisible(false);
      return null;
    });
    // The file must hold exactly the topic's relative name, with no trailing newline.
    assertEquals("first.dita", Files.readString(new File(folder, ".ai-ignore").toPath()));
  }
}
