/*
 * Drives the desktop plugin through one host started for the whole class, and checks several
 * things: tool-made file changes can be rejected or accepted; a validation problem's AI fix
 * reaches the editor; a file listed in .ai-ignore is refused to the AI XPath functions; and those
 * functions' answers outlive the host through a cache kept in the options. Tests run in their
 * @Order numbers and share DesktopHost.dir and the singleton ToolsDocumentsChangesManager. Order
 * 15 closes the host, so a test ordered after it would find no host. Swing work goes through
 * onEdt, and dialogs that wait for an answer are opened on another thread while waitFor looks for
 * their buttons.
 */
package com.valtevik.positron.desktop;

import static com.valtevik.positron.desktop.DesktopHost.button;
import static com.valtevik.positron.desktop.DesktopHost.find;
import static com.valtevik.positron.desktop.DesktopHost.onEdt;
import static com.valtevik.positron.desktop.DesktopHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.tools.ToolsSessionManager;
import com.valtevik.positron.core.tools.internal.ToolsDocumentsChangesManager;
import com.valtevik.positron.functions.SaxonAIFunctionExecutor;
import com.valtevik.positron.plugin.MenusActionsManager;
import com.valtevik.positron.stubs.desktop.DesktopEditor;
import com.valtevik.positron.stubs.desktop.DesktopHostLauncher;
import com.valtevik.positron.stubs.desktop.DesktopWorkspace;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenuItem;

import net.sf.saxon.s9api.SaxonApiException;

import org.junit.jupiter.api.BeforeAll;

import ro.sync.document.DocumentPositionedInfo;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The assistance jobs of the desktop plugin: tool-made changes, AI fixes, the embedded assistant, review
 * comments, refactoring, exclusion from AI and the AI XPath functions.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopAssistTest {

  /**
   * The shared expression for the exclusion test and the cache test; the AI answers it with "Reply
   * to: " and the paragraph text, as the cache test asserts.
   */
  private static final String TRANSFORM = "ai:transform-content('Make it formal.', string(//p))";

  private static DesktopHostLauncher host;

  @BeforeAll
  static void start() throws Exception {
    host = DesktopHost.start();
    // The login is done once, and every test relies on the session it leaves.
    DesktopHost.login();
  }

  @Test
  @Order(9)
  void rejectingToolMadeChangesRestoresTheFiles() throws Exception {
    File file = new File(DesktopHost.dir, "changed.xml");
    // The file on disk already holds the changed text, so only a real rejection can bring SAMPLE
    // back into it.
    Files.writeString(file.toPath(), DesktopHost.SAMPLE.replace("first", "changed"));
    ToolsDocumentsChangesManager changes = ToolsSessionManager.getInstance().getToolsDocumentsChangesManager();
    // The change is stored under the id call_1 with the new content before the prior content; the
    // final assertion expects the prior content, SAMPLE, to be written back.
    changes.storeChange("call_1", file.toURI().toURL(), DesktopHost.SAMPLE.replace("first", "changed"), DesktopHost.SAMPLE);
    // The approval runs on its own thread so the test thread stays free to find and click the
    // dialog's button; the thread is joined afterwards.
    Thread review = new Thread(changes::showChangesForApproval);
    review.start();
    AbstractButton reject = waitFor(() -> button("Reject Changes"), "the review dialog");
    onEdt(() -> {
      reject.doClick();
      return null;
    });
    // The 10 s limit keeps a dialog that never closes from hanging the run; the assertions below
    // then fail instead.
    review.join(10000);
    assertEquals(DesktopHost.SAMPLE, Files.readString(file.toPath()));
    // After a rejection no change is left pending in the manager.
    assertFalse(changes.hasChanges());
  }

  @Test
  @Order(10)
  void aiFixOfAValidationProblemReplacesTheProblemContent() throws Exception {
    File file = new File(DesktopHost.dir, "fix.xml");
    // Turning the first </p> into </para> gives the document a mismatched end tag, so validation
    // has a problem to report.
    Files.writeString(file.toPath(), DesktopHost.SAMPLE.replace("</p>", "</para>"));
    onEdt(() -> host.getWorkspace().open(file.toURI().toURL()));
    DesktopEditor editor = onEdt(() -> host.getWorkspace().getCurrentEditor());
    // The translated tab name is what createPopUpMenu is asked for below.
    String tab = Translator.getInstance().getTranslation("Problems");
    // The user validates the file and chooses the problem of the wrong end tag.
    onEdt(() -> {
      DesktopHost.item(Arrays.asList(host.getWindow().getFrame().getJMenuBar().getComponents()), "Validate").doClick();
      return null;
    });
    // Any JList in the frame could match, so the check on a DocumentPositionedInfo element picks
    // out the problems list and not some other list.
    JList<?> problems = waitFor(() -> find(host.getWindow().getFrame(), JList.class, l -> l.getModel().getSize() > 0
        && l.getModel().getElementAt(0) instanceof DocumentPositionedInfo).stream().findFirst().orElse(null), "the problems");
    onEdt(() -> {
      // The problem must be selected before the popup is built, so that the fix action has a
      // problem to work on.
      problems.setSelectedIndex(0);
      return null;
    });
    DesktopWorkspace.Results results = host.getWorkspace().getResults();
    onEdt(() -> {
      JMenuItem fix = (JMenuItem) results.createPopUpMenu(tab).getComponent(0);
      // The first item of the Problems popup is expected to be the AI fix action, compared by its
      // translated name.
      assertEquals(Translator.getInstance().getTranslation("Ai_Fix_Action_Name"), fix.getText());
      fix.doClick();
      return null;
    });
    // The fix is proposed in the chat; the user applies it.
    String tooltip = Translator.getInstance().getTranslation("Replace_action_tooltip");
    // The proposed fix has no fixed label, so its replace button is found by the translated
    // tooltip.
    AbstractButton replace = waitFor(() -> find(host.getWindow().getFrame(), AbstractButton.class,
        b -> tooltip.equals(b.getToolTipText())).stream().findFirst().orElse(null), "the proposed fix");
    onEdt(() -> {
      replace.doClick();
      return null;
    });
    String text = onEdt(() -> editor.getTextPage().getTextArea().getText());
    // The AI echoes its prompt after "Reply to: ", so the body ends up holding the correction
    // prompt with the faulty content in place of the problem text.
    assertTrue(text.contains("<body>\n    Reply to: Correct this content: <p>The first paragraph.</para>\n  </body>"), text);
  }

  @Test
  @Order(11)
  void acceptingPreviewedChangesOfTwoFilesOfTheSameNameKeepsBoth() throws Exception {
    ToolsDocumentsChangesManager changes = ToolsSessionManager.getInstance().getToolsDocumentsChangesManager();
    // Two files named same.xml in the folders one and two are stored under the one id call_2, so
    // the preview must tell them apart by URL.
    for (String folder : List.of("one", "two")) {
      File file = new File(new File(DesktopHost.dir, folder), "same.xml");
      file.getParentFile().mkdirs();
      Files.writeString(file.toPath(), DesktopHost.SAMPLE.replace("first", folder));
      changes.storeChange("call_2", file.toURI().toURL(), DesktopHost.SAMPLE.replace("first", folder), DesktopHost.SAMPLE);
    }
    // seeChanges takes the list of call ids to show; like the approval above, it runs off the test
    // thread and is joined.
    Thread preview = new Thread(() -> changes.seeChanges(List.of("call_2")));
    preview.start();
    AbstractButton accept = waitFor(() -> button(Translator.getInstance().getTranslation("Accept_Changes")), "the preview dialog");
    onEdt(() -> {
      accept.doClick();
      return null;
    });
    preview.join(10000);
    // Accepting leaves no change pending for either file.
    assertFalse(changes.hasChanges());
  }

  @Test
  @Order(14)
  void excludedFileIsRefusedToTheAI() throws Exception {
    File dir = new File(DesktopHost.dir, "private");
    dir.mkdirs();
    File secret = new File(dir, "secret.xml");
    Files.writeString(secret.toPath(), DesktopHost.SAMPLE);
    URL url = secret.toURI().toURL();
    onEdt(() -> {
      // The action gets a supplier of the chosen URLs and a null event; it writes the file's name
      // into .ai-ignore in the file's own folder.
      MenusActionsManager.createAiIgnoreAction(() -> List.of(url), null).actionPerformed(null);
      return null;
    });
    assertEquals("secret.xml", Files.readString(new File(dir, ".ai-ignore").toPath()));
    onEdt(() -> host.getWorkspace().open(url));
    // Evaluating an ai: function while the ignored file is open throws, with the translated ignore
    // message as its text.
    SaxonApiException refused = assertThrows(SaxonApiException.class, () -> host.getWorkspace().evaluateXPath(TRANSFORM));
    assertEquals(Translator.getInstance().getTranslation("File_ignored_based_on_ai_ignore_settings"), refused.getMessage());
  }

  @Test
  @Order(15)
  void xpathFunctionsAskTheAIAndTheirCacheIsSavedToTheOptions() throws Exception {
    onEdt(() -> host.getWorkspace().open(new File(DesktopHost.dir, "topic.xml").toURI().toURL()));
    assertEquals("Reply to: The first paragraph.", host.getWorkspace().evaluateXPath(TRANSFORM));
    // ai:verify-content gives its verdict as the string "false", not as a boolean.
    assertEquals("false", host.getWorkspace().evaluateXPath("ai:verify-content('Is it formal?', string(//title))"));

    // close must report success; from here on the AI service is gone.
    assertTrue(host.close());
    // With the AI service gone, the answer comes from the cache read back from the options.
    SaxonAIFunctionExecutor.resetFunctionsCache();
    assertEquals("Reply to: The first paragraph.", host.getWorkspace().evaluateXPath(TRANSFORM));
  }
}
