/*
 * Tests the desktop plugin on one host that is started and signed in once. The first test defines
 * an insert action in a JSON file, points the plugin at its folder through an option, runs the
 * action from the menu with the title selected, and checks where the answer lands and that it is
 * highlighted. The second test builds a RangeProblemFilter for the fourth line of the first open
 * editor and checks one problem inside that range and one before it. Both tests use the host's
 * first open editor. The second switches it to the author page and always switches it back to the
 * text page.
 */
package com.valtevik.positron.desktop;

import static com.valtevik.positron.desktop.DesktopHost.find;
import static com.valtevik.positron.desktop.DesktopHost.item;
import static com.valtevik.positron.desktop.DesktopHost.onEdt;
import static com.valtevik.positron.desktop.DesktopHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.internal.RangeProblemFilter;
import com.valtevik.positron.stubs.desktop.DesktopEditor;
import com.valtevik.positron.stubs.desktop.DesktopHostLauncher;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ro.sync.document.DocumentPositionedInfo;

/**
 * An insert action with an insert mode on the text page of an XML file, and the range of applied AI output on the
 * author page, in the desktop plugin started by the desktop host launcher against the AI services stand-in.
 */
class DesktopTextPageInsertTest {

  private static DesktopHostLauncher host;

  @BeforeAll
  static void start() throws Exception {
    host = DesktopHost.start();
    DesktopHost.login();
  }

  @Test
  void insertActionPutsTheFragmentWhereItsInsertModeSaysAndHighlightsIt() throws Exception {
    File folder = new File(DesktopHost.dir, "insert-actions");
    folder.mkdirs();
    // At the caret in a title, the answer goes before the first paragraph.
    Files.writeString(new File(folder, "note.json").toPath(), "{\"id\": \"action.note\", \"title\": \"Note\","
        + " \"type\": \"insert-schema-aware-fragment\", \"input-type\": \"plain-text\", \"input\": \"selection\", \"prompt\": \"Note.\","
        + " \"insert-modes\": [{\"xpath-condition\": \"self::title\", \"target-location\": \"/topic/body/p\", \"action\": \"insert-before\"}]}");
    // Pointing this option at the folder is what makes the plugin load the Note action; the menu
    // item is then polled for.
    host.getWorkspace().setOption("oxygen.positron.plugin.actions.folder", folder.getAbsolutePath());
    // Uses the host's first open editor, whose text contains a title reading Introduction.
    JTextArea area = onEdt(() -> host.getWorkspace().getEditors().get(0).getTextPage().getTextArea());
    JMenuItem note = waitFor(() -> item(Arrays.asList(host.getWindow().getFrame().getJMenuBar().getComponents()), "Note"),
        "the Note action");
    onEdt(() -> {
      // Selecting the title's text puts the context on a title element, so the insert mode's
      // condition matches.
      int start = area.getText().indexOf("Introduction");
      area.select(start, start + "Introduction".length());
      note.doClick();
      return null;
    });
    String insert = Translator.getInstance().getTranslation("Insert");
    // Finds the Insert button in the assistant view by its action's name, not by its label, and
    // yields null until the reply offers it.
    AbstractButton button = waitFor(() -> find(host.getWorkspace().getView("PositronPluginViewID"), AbstractButton.class,
        b -> b.getAction() != null && insert.equals(b.getAction().getValue(Action.NAME))).stream().findFirst().orElse(null),
        "the Insert button");
    onEdt(() -> {
      button.doClick();
      return null;
    });
    // The reply lands before the first paragraph of the body, not in place of the selected title.
    assertTrue(onEdt(area::getText).contains("<title>Introduction</title>\n  <body>\n    Reply to: Introduction<p>"), area.getText());
    List<String> highlighted = onEdt(() -> Arrays.stream(area.getHighlighter().getHighlights())
        .map(h -> area.getText().substring(h.getStartOffset(), h.getEndOffset()).trim()).collect(Collectors.toList()));
    assertTrue(highlighted.contains("Reply to: Introduction"), highlighted::toString);
  }

  @Test
  void problemsOfTheAuthorPageOutsideTheAppliedRangeAreLeftOut() throws Exception {
    DesktopEditor editor = onEdt(() -> host.getWorkspace().getEditors().get(0));
    String url = editor.getEditorLocation().toString();
    // The range of the fourth line; the problems carry lines and columns only.
    RangeProblemFilter filter = onEdt(() -> {
      editor.changePage(DesktopEditor.PAGE_AUTHOR);
      JTextArea area = editor.getTextPage().getTextArea();
      // Line indexes start at 0, so 3 is the fourth line. The end is one before the fifth line's
      // start, which is the last offset of the fourth line.
      return new RangeProblemFilter(editor.getEditorLocation(), area.getLineStartOffset(3), area.getLineStartOffset(4) - 1);
    });
    try {
      assertTrue(filter.isInclude(new DocumentPositionedInfo(DocumentPositionedInfo.SEVERITY_ERROR, "In range.", url, 4, 5, 4, 8)));
      assertFalse(filter.isInclude(new DocumentPositionedInfo(DocumentPositionedInfo.SEVERITY_ERROR, "Before.", url, 2, 3, 2, 8)));
    } finally {
      // Switching back in finally keeps the editor on the text page even when an assertion fails.
      onEdt(() -> {
        editor.changePage(DesktopEditor.PAGE_TEXT);
        return null;
      });
    }
  }
}
