package com.valtevik.positron.desktop;

import static com.valtevik.positron.desktop.DesktopHost.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.stubs.desktop.DesktopHostLauncher;
import com.valtevik.positron.stubs.desktop.DesktopMapsManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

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
    Files.writeString(new File(folder, "first.dita").toPath(), DesktopHost.SAMPLE);
    URL map = new File(folder, "guide.ditamap").toURI().toURL();
    Files.writeString(new File(folder, "guide.ditamap").toPath(), "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n"
        + "<map>\n  <title>Guide</title>\n  <topicref href=\"first.dita\" navtitle=\"First\"/>\n</map>\n");
    JPopupMenu popup = onEdt(() -> {
      host.getWorkspace().open(map);
      DesktopMapsManager.MapPage page = host.getWorkspace().getMapsManager().getMap(map);
      page.getTree().setSelectionRow(1);
      return page.createContextMenu();
    });
    // "Refactor with AI..." goes at the end of the host's Refactoring submenu, "Exclude from AI" at the menu's end.
    JMenu refactoring = (JMenu) popup.getComponent(0);
    assertEquals(Translator.getInstance().getTranslation("Refactor_Title") + "...",
        ((JMenuItem) refactoring.getMenuComponent(refactoring.getMenuComponentCount() - 1)).getText());
    JMenuItem exclude = (JMenuItem) popup.getComponent(popup.getComponentCount() - 1);
    assertEquals(Translator.getInstance().getTranslation("Exclude_from_AI"), exclude.getText());
    onEdt(() -> {
      exclude.doClick();
      return null;
    });
    assertEquals("first.dita", Files.readString(new File(folder, ".ai-ignore").toPath()));
  }
}
