/*
 * Checks four ways the plugin rewrites content, on one host that is started and signed in once:
 * quick assist, the embedded assistant, resolving a review comment, and refactoring a project.
 * Each editor test writes DesktopHost.SAMPLE to a new file, opens it on the text or author page,
 * and selects PARAGRAPH. It then triggers an action and either applies the proposed change from
 * the chat with replaceFromChat or lets the rewrite go straight into the document. The assertions
 * expect answers that begin with "Reply to: " followed by the content that was sent. The tests are
 * ordered 10 to 13.
 */
package com.valtevik.positron.desktop;

import static com.valtevik.positron.desktop.DesktopHost.button;
import static com.valtevik.positron.desktop.DesktopHost.find;
import static com.valtevik.positron.desktop.DesktopHost.onEdt;
import static com.valtevik.positron.desktop.DesktopHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.assist.EmbeddedAssistPanel;
import com.valtevik.positron.plugin.assist.InplacePromptDialog;
import com.valtevik.positron.stubs.desktop.DesktopEditor;
import com.valtevik.positron.stubs.desktop.DesktopHostLauncher;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ro.sync.ecss.extensions.api.highlights.AuthorPersistentHighlight;

/**
 * The desktop plugin's assistance in the pages: quick assist, the embedded assistant, resolving review comments,
 * and refactoring several files with AI.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopRewriteAndRefactorTest {

  /**
   * Must occur in DesktopHost.SAMPLE exactly as written, because selections and comment ranges are
   * computed from its indexOf. It is 27 characters long.
   */
  private static final String PARAGRAPH = "<p>The first paragraph.</p>";

  private static DesktopHostLauncher host;

  @BeforeAll
  static void start() throws Exception {
    host = DesktopHost.start();
    // Runs once before the first test, so every test works on a session that is already signed in.
    DesktopHost.login();
  }

  /**
   * Opens a new file with the sample content and selects the paragraph on the given page.
   */
  private static DesktopEditor openWithParagraphSelected(String name, String page) throws Exception {
    // Rewrites the sample into a fresh file for each test, so edits made by earlier tests never
    // reach this one.
    File file = new File(DesktopHost.dir, name);
    Files.writeString(file.toPath(), DesktopHost.SAMPLE);
    return onEdt(() -> {
      host.getWorkspace().open(file.toURI().toURL(), page);
      DesktopEditor editor = host.getWorkspace().getCurrentEditor();
      int start = DesktopHost.SAMPLE.indexOf(PARAGRAPH);
      (DesktopEditor.PAGE_AUTHOR.equals(page) ? editor.getAuthorPage() : editor.getTextPage()).select(start, start + PARAGRAPH.length());
      return editor;
    });
  }

  /**
   * Applies the change the AI proposed in the chat.
   */
  private static void replaceFromChat() throws Exception {
    String tooltip = Translator.getInstance().getTranslation("Replace_action_tooltip");
    // Of all buttons with the replace tooltip, reduce keeps the last one found, that is the most
    // recently added proposal, and yields null until one exists.
    AbstractButton replace = waitFor(() -> find(host.getWindow().getFrame(), AbstractButton.class,
        b -> tooltip.equals(b.getToolTipText())).stream().reduce((a, b) -> b).orElse(null), "the proposed change");
    onEdt(() -> {
      replace.doClick();
      return null;
    });
  }

  /**
   * Unlike DesktopHost.item, this takes a component array and fails the test with an
   * AssertionError when no item has the text.
   */
  private static JMenuItem item(Component[] items, String text) {
    return Arrays.stream(items).filter(c -> c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
        .map(JMenuItem.class::cast).findFirst().orElseThrow(() -> new AssertionError("No menu item " + text));
  }

  @Test
  @Order(10)
  void quickAssistProposesTheQuickAssistActionsAndRunsTheChosenOne() throws Exception {
    DesktopEditor editor = openWithParagraphSelected("quick.xml", DesktopEditor.PAGE_TEXT);
    // The plugin's processor is reached by the host's quick assist names on the page.
    assertTrue(editor.getTextPage().getHost() instanceof DesktopEditor.QuickAssistHost);
    JPopupMenu menu = waitFor(() -> {
      // The menu is rebuilt on every poll and counts as ready only once it has proposals.
      JPopupMenu proposals = editor.getTextPage().createQuickAssistMenu();
      return proposals.getComponentCount() > 0 ? proposals : null;
    }, "the quick assist proposals");
    // The first proposal is the plugin's AI Assistant entry.
    assertEquals(Translator.getInstance().getTranslation("AI_Assistant"), ((JMenuItem) menu.getComponent(0)).getText());
    onEdt(() -> {
      item(menu.getComponents(), "Correct Grammar").doClick();
      return null;
    });
    replaceFromChat();
    String text = onEdt(() -> editor.getTextPage().getTextArea().getText());
    // Correct Grammar replaces the selected paragraph with the reply, inside the unchanged body.
    assertTrue(text.contains("<body>\n    Reply to: " + PARAGRAPH + "\n  </body>"), text);
  }

  @Test
  @Order(11)
  void embeddedAssistantRewritesTheSelectionAsInstructed() throws Exception {
    DesktopEditor editor = openWithParagraphSelected("embedded.xml", DesktopEditor.PAGE_AUTHOR);
    // With no selection, the paragraph at the caret is rewritten.
    onEdt(() -> {
      editor.getAuthorPage().setCaretPosition(DesktopHost.SAMPLE.indexOf("first"));
      return null;
    });
    // The floating button is a panel inside the author page's text area, and it appears only after
    // the caret has moved.
    EmbeddedAssistPanel panel = waitFor(() -> find(editor.getAuthorPage().getTextArea(), EmbeddedAssistPanel.class, p -> true)
        .stream().findFirst().orElse(null), "the floating AI Assistant button");
    // The panel's first button is taken to be the split menu button whose popup holds the rewrite
    // entries.
    AbstractButton floating = find(panel, AbstractButton.class, b -> true).get(0);
    JPopupMenu menu = ((ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton) floating).getPopupMenu();
    onEdt(() -> {
      item(menu.getComponents(), Translator.getInstance().getTranslation("Rewrite_content") + "...").doClick();
      return null;
    });
    // The prompt is a separate window, so it is searched among all showing windows rather than
    // under the editor.
    InplacePromptDialog prompt = waitFor(() -> Arrays.stream(Window.getWindows())
        .filter(w -> w instanceof InplacePromptDialog && w.isShowing()).map(InplacePromptDialog.class::cast)
        .findFirst().orElse(null), "the in-place prompt");
    onEdt(() -> {
      find(prompt, JTextArea.class, a -> true).get(0).setText("Make it formal.");
      return null;
    });
    // Send is enabled once there are instructions; it is the prompt's default button.
    AbstractButton send = waitFor(() -> prompt.getRootPane().getDefaultButton().isEnabled() ? prompt.getRootPane().getDefaultButton() : null,
        "the Send button");
    onEdt(() -> {
      send.doClick();
      return null;
    });
    // The rewrite goes straight into the document, in place of the selection.
    String text = waitFor(() -> {
      String t = editor.getAuthorPage().getTextArea().getText();
      return t.contains("Reply to:") ? t : null;
    }, "the rewritten paragraph");
    // The rewrite reply carries the instruction, a blank line, and then the paragraph that was
    // sent, all placed where the paragraph was.
    assertTrue(text.contains("<body>\n    Reply to: Make it formal.\n\n" + PARAGRAPH + "\n  </body>"), text);
  }

  @Test
  @Order(12)
  void reviewCommentIsResolvedByTheAI() throws Exception {
    DesktopEditor editor = openWithParagraphSelected("review.xml", DesktopEditor.PAGE_AUTHOR);
    int start = DesktopHost.SAMPLE.indexOf(PARAGRAPH);
    AuthorPersistentHighlight comment = onEdt(() -> editor.getAuthorPage().getReview()
        .addComment(start, start + PARAGRAPH.length() - 1, "Say which paragraph."));
    String name = Translator.getInstance().getTranslation("AI_Resolve_Comment_Action_Name");
    // The review view's menu gets the action after the host's Remove Comment.
    JPopupMenu reviewMenu = onEdt(() -> editor.getAuthorPage().getReview().createReviewMenu(comment));
    assertEquals(name, ((JMenuItem) reviewMenu.getComponent(1)).getText());
    onEdt(() -> {
      // Puts the caret inside the commented range before the callout action runs.
      editor.getAuthorPage().setCaretPosition(start + 3);
      List<AbstractAction> callout = editor.getAuthorPage().getReview().getCalloutActions(comment);
      // Null entries in the callout list are skipped. orElseThrow fails the test if the resolve
      // action is missing.
      callout.stream().filter(a -> a != null && name.equals(a.getValue(Action.NAME))).findFirst().orElseThrow()
          .actionPerformed(null);
      return null;
    });
    replaceFromChat();
    String text = onEdt(() -> editor.getAuthorPage().getTextArea().getText());
    assertTrue(text.contains("<body>\n    Reply to: " + PARAGRAPH + "\n  </body>"), text);
  }

  @Test
  @Order(13)
  void refactoringFromTheProjectChangesTheAcceptedFilesOnly() throws Exception {
    File project = new File(DesktopHost.dir, "project");
    // The project holds two XML topics and one file without an extension, which the estimate must
    // report separately.
    new File(project, "topics").mkdirs();
    File first = new File(project, "topics/first.xml");
    File second = new File(project, "topics/second.xml");
    Files.writeString(first.toPath(), DesktopHost.SAMPLE);
    Files.writeString(second.toPath(), DesktopHost.SAMPLE);
    Files.writeString(new File(project, "notes").toPath(), "no extension");
    // The first topic is opened so that the test can later check that the open editor picks up the
    // refactored content.
    onEdt(() -> host.getWorkspace().open(first.toURI().toURL()));

    host.getWorkspace().setSelectedFiles(project);
    JMenuItem refactor = onEdt(() -> {
      JMenu refactoring = (JMenu) host.getWorkspace().createProjectPopupMenu().getComponent(0);
      return item(refactoring.getMenuComponents(), Translator.getInstance().getTranslation("Refactor_Title") + "...");
    });
    // Clicked later on the EDT rather than inside onEdt, so the test thread goes on to poll for
    // the dialog instead of waiting for the click to return.
    SwingUtilities.invokeLater(refactor::doClick);
    JDialog dialog = waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()
        && Translator.getInstance().getTranslation("Refactor_Title").equals(((JDialog) w).getTitle()))
        .map(JDialog.class::cast).findFirst().orElse(null), "the refactoring dialog");
    List<String> labels = onEdt(() -> find(dialog, JLabel.class, l -> l.getText() != null).stream().map(JLabel::getText).toList());
    // The estimate counts the two XML files; the file without an extension is reported apart.
    assertTrue(labels.stream().anyMatch(l -> l.startsWith("Estimated cost of refactoring 2 files: ")), labels.toString());
    assertTrue(labels.contains("Files with an unknown extension: 1"), labels.toString());
    onEdt(() -> {
      // Chooses a custom action, types its instruction into the only editable text area, and asks
      // for a preview, all in one EDT task.
      button(Translator.getInstance().getTranslation("Refactor_Using_Custom_Action")).doClick();
      find(dialog, JTextArea.class, JTextArea::isEditable).get(0).setText("Use the word topic.");
      button(Translator.getInstance().getTranslation("Refactor_Preview_Button")).doClick();
      return null;
    });
    // The preview of the two changed files: the second one is left out.
    AbstractButton update = waitFor(() -> button(Translator.getInstance().getTranslation("Refactor_Update_Button")), "the preview");
    onEdt(() -> {
      // Clicking the button named after the second file leaves that file out, so Update changes
      // only the first file.
      button("second.xml").doClick();
      update.doClick();
      return null;
    });
    // The whole file is sent; the answer (without its trailing line end) is the file's new content.
    String expected = "Reply to: " + DesktopHost.SAMPLE.stripTrailing();
    waitFor(() -> {
      try {
        // Polls the file on disk. A read that fails counts as not yet refactored.
        return Files.readString(first.toPath()).equals(expected);
      } catch (java.io.IOException e) {
        return false;
      }
    }, "the refactored file");
    // The file that was left out still has exactly the sample content.
    assertEquals(DesktopHost.SAMPLE, Files.readString(second.toPath()));
    // The opened editor of the changed file shows its new content.
    assertEquals(expected, onEdt(() -> host.getWorkspace().getCurrentEditor().getTextPage().getTextArea().getText()));
    // A second run on another selection opens with that selection's estimate.
    host.getWorkspace().setSelectedFiles(second);
    // Reuses the same menu item and expects the same dialog object to show again, now estimating
    // the one selected file.
    SwingUtilities.invokeLater(refactor::doClick);
    waitFor(dialog::isShowing, "the refactoring dialog again");
    labels = onEdt(() -> find(dialog, JLabel.class, l -> l.getText() != null).stream().map(JLabel::getText).toList());
    assertTrue(labels.stream().anyMatch(l -> l.startsWith("Estimated cost of refactoring 1 files: ")), labels.toString());
    onEdt(() -> {
      button("Cancel").doClick();
      return null;
    });
  }
}
