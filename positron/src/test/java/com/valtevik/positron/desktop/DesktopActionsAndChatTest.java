/*
 * Drives the desktop plugin in a launched host against a server that echoes prompts, clicking
 * menus, context menus, dialogs and chat buttons as a user would. Every Swing call goes through
 * onEdt, and waitFor polls until a value is non-null or a condition is true. A modal dialog is
 * opened with invokeLater, because running it on the EDT would block until it closed. All tests
 * share one host and login; before each one the sample text is restored and a new chat is started.
 * Helpers at the end find the view's buttons, labels, message texts and menu items by their
 * translated names.
 */
package com.valtevik.positron.desktop;

import static com.valtevik.positron.desktop.DesktopHost.button;
import static com.valtevik.positron.desktop.DesktopHost.find;
import static com.valtevik.positron.desktop.DesktopHost.item;
import static com.valtevik.positron.desktop.DesktopHost.onEdt;
import static com.valtevik.positron.desktop.DesktopHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.stubs.desktop.DesktopEditor;
import com.valtevik.positron.stubs.desktop.DesktopHostLauncher;
import com.valtevik.positron.stubs.server.AIServicesStandIn;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import ro.sync.exml.workspace.api.PluginWorkspace;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * AI actions run on the editor's selection, the chat, tool calls, the engine choice, the credits notification and
 * enabling the plugin, in the desktop plugin started by the desktop host launcher against the AI services stand-in.
 */
class DesktopActionsAndChatTest {

  /**
   * The id of the plugin's view in the host workspace.
   */
  private static final String VIEW = "PositronPluginViewID";

  /**
   * Shared by all tests, which run one after another against the same host, editor and chat view.
   */
  private static DesktopHostLauncher host;

  @BeforeAll
  static void start() throws Exception {
    host = DesktopHost.start();
    // The AI output's validation (DesktopOptionsTest) reports late: a report of one test's output would land in the next chat.
    host.getWorkspace().setOption("oxygen.positron.plugin.auto.validate.ai.content", "false");
    DesktopHost.login();
    // The menu is filled only after login, so tests wait for one built-in action.
    waitFor(() -> aiMenuItem("Correct Grammar"), "the built-in actions in the AI menu");
  }

  @BeforeEach
  void newChatOnTheSampleFile() throws Exception {
    // A test must not start while the previous one's reply is still streaming; the Send button
    // shows only when the chat is idle.
    waitFor(() -> button("Send") != null && button("Send").isShowing(), "the chat to be idle");
    onEdt(() -> {
      // Each test starts from the sample text in the first editor and a new, empty chat.
      editor().getTextPage().getTextArea().setText(DesktopHost.SAMPLE);
      viewButton("New chat").doClick();
      return null;
    });
  }

  // Job 4: AI actions on the selection.

  @Test
  void replaceActionFromTheAIMenuReplacesTheSelection() throws Exception {
    select("The first paragraph.");
    onEdt(() -> {
      aiMenuItem("Correct Grammar").doClick();
      return null;
    });
    waitFor(() -> viewButton(tr("Replace")), "the Replace button");
    onEdt(() -> {
      viewButton(tr("Replace")).doClick();
      return null;
    });
    // The replies in these tests echo the prompt as "Reply to: …", so the replaced paragraph holds
    // the echo of the selected text.
    assertTrue(editorText().contains("<p>Reply to: The first paragraph.</p>"), editorText());
  }

  @Test
  void insertActionFromTheAuthorPageContextMenuInsertsTheAnswerOnceAsAComment() throws Exception {
    select("Introduction");
    onEdt(() -> {
      editor().changePage(DesktopEditor.PAGE_AUTHOR);
      // The author page gets the same offsets as the text page's selection, so the action sees the
      // same text.
      editor().getAuthorPage().select(editor().getTextPage().getSelectionStart(), editor().getTextPage().getSelectionEnd());
      item(Arrays.asList(editor().getAuthorPage().createContextMenu().getComponents()), "Document Code").doClick();
      return null;
    });
    try {
      // The action inserts without asking; the chat, which would apply an answer after it, does not apply it again.
      waitFor(() -> editor().getTextPage().getTextArea().getText().contains("<!-- Reply to: Introduction -->"), "the comment");
      String text = editorText();
      // The first and last index are equal only when the answer appears exactly once in the
      // document.
      assertEquals(text.indexOf("Reply to: Introduction"), text.lastIndexOf("Reply to: Introduction"), text);
      assertTrue(text.contains("<title><!-- Reply to: Introduction -->Introduction</title>"), text);
    } finally {
      onEdt(() -> {
        // Later tests use the text page, so it is restored even when the assertions fail.
        editor().changePage(DesktopEditor.PAGE_TEXT);
        return null;
      });
    }
  }

  @Test
  void generateContentInsertsTheAnswerToTheCommentBeforeTheCaretAndKeepsTheDocument() throws Exception {
    String prompted = DesktopHost.SAMPLE.replace("<p>The first paragraph.</p>", "<p><!-- A second paragraph --></p>");
    onEdt(() -> {
      host.getWorkspace().select(editor());
      JTextArea area = editor().getTextPage().getTextArea();
      area.setText(prompted);
      // The caret goes 3 characters past the start of "--></p>", which is right after the
      // comment's "-->".
      area.setCaretPosition(prompted.indexOf("--></p>") + 3);
      item(Arrays.asList(editor().getTextPage().createContextMenu().getComponents()), "Generate Content").doClick();
      return null;
    });
    // Only the answer is inserted at the caret, and the rest of the document stays as it was.
    String expected = prompted.replace("--></p>", "-->Reply to: A second paragraph</p>");
    waitFor(() -> expected.equals(editor().getTextPage().getTextArea().getText()), "the answer at the caret");
  }

  @Test
  void showResponseActionOnlyShowsTheAnswer() throws Exception {
    select("The first paragraph.");
    onEdt(() -> {
      aiMenuItem("Summarize").doClick();
      return null;
    });
    waitFor(() -> replies().contains("Reply to: The first paragraph.") && viewButton(tr("Edit_Copy")) != null, "the report");
    // A show-response action offers copying but neither Replace nor Insert, and the document is
    // unchanged.
    assertNull(onEdt(() -> viewButton(tr("Replace"))));
    assertNull(onEdt(() -> viewButton(tr("Insert"))));
    assertEquals(DesktopHost.SAMPLE, editorText());
  }

  @Test
  void createDocumentActionOpensANewDocumentWithTheAnswer() throws Exception {
    select("The first paragraph.");
    // The Outline action opens a modal prompt dialog, so the click runs later on the EDT while
    // this thread waits for the dialog.
    SwingUtilities.invokeLater(() -> aiMenuItem("Outline").doClick());
    // The prompt dialog, filled with the selection, is modal.
    waitFor(() -> button(tr("Generate")), "the prompt dialog");
    onEdt(() -> {
      button(tr("Generate")).doClick();
      return null;
    });
    waitFor(() -> viewButton(tr("Create_document")), "the Create document button");
    // The new document will be at this index in the editor list, after the editors already open.
    int editors = onEdt(() -> host.getWorkspace().getEditors().size());
    onEdt(() -> {
      viewButton(tr("Create_document")).doClick();
      return null;
    });
    DesktopEditor created = waitFor(() -> host.getWorkspace().getEditors().size() > editors
        ? host.getWorkspace().getEditors().get(editors) : null, "the new document");
    assertTrue(onEdt(() -> created.getTextPage().getTextArea().getText()).contains("Reply to: The first paragraph."));
    // Closing it keeps the sample file as editor 0 for later tests.
    onEdt(() -> {
      host.getWorkspace().close(created);
      return null;
    });
  }

  @Test
  void translateAsksForTheLanguageAndTheChatNamesIt() throws Exception {
    select("Introduction");
    SwingUtilities.invokeLater(() -> aiMenuItem("Translate").doClick());
    // The language dialog is modal: choose and save from outside it.
    waitFor(() -> button("German"), "the language dialog");
    onEdt(() -> {
      button("German").doClick();
      button(tr("Save")).doClick();
      return null;
    });
    waitFor(() -> replies().contains("Reply to: Introduction"), "the answer");
    // A chat message names the language chosen in the dialog.
    assertTrue(onEdt(() -> replies().stream().anyMatch(m -> m.startsWith("Translate to German"))), () -> String.valueOf(replies()));
  }

  @Test
  void createTopicsSavesATopicThatTheChatAddsToTheMapAfterTheAnchor() throws Exception {
    URL map = openMap();
    File created = new File(DesktopHost.dir, "created.dita");
    // The prompt names the save tool with a target URL and the content; the chat later shows the
    // tool's result.
    java.awt.Dialog prompt = createTopics("save_document url=" + created.toURI() + " content=<topic id=\"created\"/>");
    assertFalse(onEdt(() -> find(prompt, JLabel.class, l -> String.valueOf(l.getText()).contains("DITA XML topics")).isEmpty()));
    onEdt(() -> {
      find(prompt, JButton.class, b -> tr("Send").equals(b.getText())).get(0).doClick();
      return null;
    });
    waitFor(() -> replies().contains("The tool returned: Content successfully saved") && viewButton("Send") != null, "the saved topic");
    // The anchor is the sample topic in the editor, so the new reference has to come after its
    // topicref.
    send("add_to_toc ditaMapURL=" + map + " anchorURL=" + editor().getEditorLocation() + " resourceURL=" + created.toURI());
    waitFor(() -> replies().contains("The tool returned: Added to Dita Map structure")
        && viewButton(tr("Diff_Document_Changes_Tooltip")) != null, "the reference in the map");
    // The review dialog is modal, so it is opened later and looked up by its title.
    SwingUtilities.invokeLater(() -> viewButton(tr("Diff_Document_Changes_Tooltip")).doClick());
    java.awt.Dialog review = waitFor(() -> dialog(tr("Review_Changes")), "the review of the tools' changes");
    onEdt(() -> {
      find(review, JButton.class, b -> tr("Accept_Changes").equals(b.getText())).get(0).doClick();
      host.getWorkspace().select(editor());
      return null;
    });
    assertEquals("<topic id=\"created\"/>", Files.readString(created.toPath()));
    // The map is read through the DITA Maps editing area, so the text is what the editor holds
    // after the changes are accepted.
    String mapText = new java.io.BufferedReader(host.getWorkspace().getEditorAccess(map, PluginWorkspace.DITA_MAPS_EDITING_AREA)
        .createContentReader()).lines().collect(Collectors.joining("\n"));
    // The new topicref, with a single-quoted href, comes right after the anchor's topicref inside
    // the topichead.
    assertTrue(mapText.contains("<topicref href=\"topic.xml\" navtitle=\"Introduction\"/><topicref href='created.dita'/>"), mapText);
  }

  @Test
  void topicContextInTheMapIsItsParentAndSiblings() throws Exception {
    openMap();
    select("Introduction");
    java.awt.Dialog prompt = createTopics("get_topic_context_in_toc");
    onEdt(() -> {
      find(prompt, JButton.class, b -> tr("Send").equals(b.getText())).get(0).doClick();
      return null;
    });
    // This tool needs the user's Allow before it runs.
    waitFor(() -> button(tr("Allow")), "the confirmation");
    onEdt(() -> {
      button(tr("Allow")).doClick();
      return null;
    });
    String reply = waitFor(() -> replies().stream().filter(r -> r.startsWith("The tool returned: {")).findFirst().orElse(null), "the map context");
    // The context starts at the map, goes through the "Outside" topichead, whose url is null, and
    // marks the selected topic as current.
    assertTrue(reply.contains("{\"name\":\"guide.ditamap\",\"url\":\"" + new File(DesktopHost.dir, "guide.ditamap").toURI().toURL()
        + "\",\"children\":[{\"name\":\"Outside\",\"url\":null,\"children\":[{\"name\":\"Introduction\",\"url\":\""
        + editor().getEditorLocation() + "\",\"current\":true}]}"), reply);
    // The map's last child, the sibling "Last", ends the reply.
    assertTrue(reply.endsWith("]},{\"name\":\"Last\",\"url\":\"" + new File(DesktopHost.dir, "last.dita").toURI().toURL() + "\"}]}"), reply);
  }

  // Job 5: the chat.

  @Test
  void stoppedReplyKeepsWhatStreamedInSoFar() throws Exception {
    // 150 words make the echoed reply long enough to stop partway through.
    String question = String.join(" ", java.util.Collections.nCopies(150, "word"));
    send(question);
    waitFor(() -> replies().stream().anyMatch(r -> r.startsWith("Reply to: word")), "the first words of the reply");
    onEdt(() -> {
      button(tr("Stop")).doClick();
      return null;
    });
    waitFor(() -> button("Send"), "the chat to stop");
    String reply = onEdt(() -> replies().stream().filter(r -> r.startsWith("Reply to:")).findFirst().get());
    // A shorter reply that is a prefix of the full echo shows that the words that had arrived were
    // kept.
    assertTrue(reply.length() < ("Reply to: " + question).length() && ("Reply to: " + question).startsWith(reply.trim()), reply);
  }

  @Test
  void regeneratingAndEditingMakeBranchesToMoveBetween() throws Exception {
    send("First question");
    waitFor(() -> replies().contains("Reply to: First question") && viewButton(tr("Regenerate_response")) != null, "the reply");
    onEdt(() -> {
      viewButton(tr("Regenerate_response")).doClick();
      return null;
    });
    // The counter "2 / 2" shows that regenerating made a second branch of the reply.
    waitFor(() -> labels().contains("2 / 2") && button("Send") != null, "the second reply");
    onEdt(() -> {
      viewButton(tr("Edit")).doClick();
      // While editing, the message's text becomes an editable area that holds the question.
      JTextArea edited = find(view(), JTextArea.class, a -> a.isEditable() && "First question".equals(a.getText())).get(0);
      edited.setText("Second question");
      viewButton(tr("Submit")).doClick();
      return null;
    });
    waitFor(() -> replies().contains("Reply to: Second question") && button("Send") != null, "the reply to the edited message");
    assertFalse(onEdt(() -> replies().contains("First question")));
    // Back to the first message, then to its first reply.
    onEdt(() -> {
      // get(0) takes the first "<" button in the view, which belongs to the edited message, while
      // viewButton would take the last one.
      find(view(), AbstractButton.class, b -> b.getAction() != null && "<".equals(b.getAction().getValue(Action.NAME))).get(0).doClick();
      return null;
    });
    // The first message is back, and its reply is again the second of two.
    waitFor(() -> replies().contains("First question") && labels().containsAll(List.of("1 / 2", "2 / 2")), "the first message");
    assertFalse(onEdt(() -> replies().contains("Reply to: Second question")));
    onEdt(() -> {
      // The last "<" button belongs to the reply, and it moves to the first reply.
      viewButton("<").doClick();
      return null;
    });
    waitFor(() -> replies().contains("Reply to: First question"), "the first reply");
  }

  @Test
  void anEarlierReplyMovesToItsOtherBranchAfterALaterQuestion() throws Exception {
    send("First question");
    waitFor(() -> replies().contains("Reply to: First question") && viewButton(tr("Regenerate_response")) != null, "the reply");
    onEdt(() -> {
      viewButton(tr("Regenerate_response")).doClick();
      return null;
    });
    waitFor(() -> labels().contains("2 / 2") && button("Send") != null, "the second reply");
    send("Second question");
    waitFor(() -> replies().contains("Reply to: Second question") && button("Send") != null, "the later reply");
    onEdt(() -> {
      viewButton("<").doClick();
      return null;
    });
    // Moving the earlier reply to its first branch drops the later exchange, which was asked after
    // the second reply.
    waitFor(() -> labels().contains("1 / 2") && !replies().contains("Reply to: Second question"), "the first reply alone");
  }

  @Test
  void responseIsCopiedAndReplacesTheSelection() throws Exception {
    send("Hello");
    waitFor(() -> replies().contains("Reply to: Hello") && viewButton(tr("Insert")) != null, "the reply");
    select("The first paragraph.");
    onEdt(() -> {
      viewButton(tr("Edit_Copy")).doClick();
      // Copy puts the reply on the system clipboard, and Insert then replaces the editor's
      // selection with it.
      viewButton(tr("Insert")).doClick();
      return null;
    });
    assertEquals("Reply to: Hello", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    assertTrue(editorText().contains("<p>Reply to: Hello</p>"), editorText());
  }

  // Job 6: a tool call.

  @Test
  void toolCallRunsAfterTheUserAllowsItAndTheReplyCarriesItsResult() throws Exception {
    // With the sandbox set to the project folder, the sample file's URL is inside it.
    host.getWorkspace().setOption("oxygen.positron.plugin.retrieval.sandbox.rag", DesktopHost.dir.toURI().toString());
    send("get_content_for_document_url " + editor().getEditorLocation());
    waitFor(() -> button(tr("Allow")), "the confirmation");
    onEdt(() -> {
      button(tr("Allow")).doClick();
      return null;
    });
    waitFor(() -> replies().stream().anyMatch(r -> r.startsWith("The tool returned:") && r.contains("<title>Introduction</title>")),
        "the reply with the document");

    // With the project folder as the location, a file of a folder beside it whose name starts alike is refused.
    File beside = new File(DesktopHost.dir.getPath() + "-old", "other.dita");
    beside.getParentFile().mkdirs();
    Files.writeString(beside.toPath(), "<topic id=\"other\"><title>Other</title></topic>");
    // With "${pdu}" as the sandbox location, the folder named DesktopHost.dir plus "-old" shares
    // the path prefix but lies outside, so its file must be refused.
    host.getWorkspace().setOption("oxygen.positron.plugin.retrieval.sandbox.rag", "${pdu}");
    waitFor(() -> button("Send") != null, "the chat to be idle");
    send("get_content_for_document_url " + beside.toURI());
    waitFor(() -> button(tr("Allow")), "the second confirmation");
    onEdt(() -> {
      button(tr("Allow")).doClick();
      return null;
    });
    // skip(1) passes over the first tool reply; the wait also needs the chat to be idle, so the
    // reply is complete.
    String reply = waitFor(() -> button("Send") == null ? null
        : replies().stream().filter(r -> r.startsWith("The tool returned:")).skip(1).findFirst().orElse(null), "the second tool reply");
    // The refusal carries the access-denied text and none of the file's content.
    assertTrue(reply.contains(tr("access_denied")) && !reply.contains("<title>Other</title>"), reply);
  }

  // Job 7: engine choice, credits, enabling.

  @Test
  void chosenEngineIsTheModelSent() throws Exception {
    onEdt(() -> {
      // The model picker is found as the SplitMenuButton whose tooltip explains the default model.
      JButton models = find(view(), JButton.class, b -> b instanceof ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton
          && String.valueOf(b.getToolTipText()).contains(tr("Default_model_explanation"))).get(0);
      item(Arrays.asList(((ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton) models).getPopupMenu().getComponents()),
          "GPT-4o mini").doClick();
      return null;
    });
    send("Which model?");
    waitFor(() -> replies().contains("Reply to: Which model?") && button("Send") != null, "the reply");
    // The model of a reply is named only when it is not the chosen one.
    assertFalse(onEdt(() -> labels().stream().anyMatch(l -> l.contains("GPT") || l.contains("model"))), () -> String.valueOf(labels()));
    onEdt(() -> {
      // The regenerate button is also a SplitMenuButton; picking a model from its popup
      // regenerates with that model.
      JButton regenerate = (JButton) viewButton(tr("Regenerate_response"));
      item(Arrays.asList(((ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton) regenerate).getPopupMenu().getComponents()),
          "GPT-4.1 nano").doClick();
      return null;
    });
    waitFor(() -> labels().contains("2 / 2") && button("Send") != null, "the reply of the other model");
    // The reply from the model that was not chosen is labelled with its name.
    assertTrue(onEdt(() -> labels().contains("GPT-4.1 nano")), () -> String.valueOf(labels()));
  }

  @Test
  void usingMostCreditsShowsTheCreditsNotification() throws Exception {
    int used = host.getStandIn().getUsedCredits();
    // The next short request, which costs one credit, brings the usage to 95% or more.
    host.getStandIn().setTotalCredits(used + 1 + (used + 1) / 20);
    try {
      send("Count this");
      waitFor(() -> dialog(tr("Positron_Credits_Info")), "the credits notification");
      String message = onEdt(() -> find(dialog(tr("Positron_Credits_Info")), JTextArea.class, a -> true).get(0).getText());
      assertTrue(message.contains("95"), message);
      onEdt(() -> {
        find(dialog(tr("Positron_Credits_Info")), JButton.class, b -> tr("OK").equals(b.getText())).get(0).doClick();
        return null;
      });
      waitFor(() -> replies().contains("Reply to: Count this"), "the reply");
    } finally {
      // The total is reset even when the test fails, so later requests are not cut short by the
      // lower total.
      host.getStandIn().setTotalCredits(AIServicesStandIn.TOTAL_CREDITS);
    }
  }

  @Test
  void disablingThePluginFromTheOptionsRemovesItsActions() throws Exception {
    assertTrue(onEdt(() -> aiMenuItem("Correct Grammar") != null));
    setEnabledInOptions(false);
    try {
      // When disabled, the action is gone from both the AI menu and the text page's context menu.
      assertNull(onEdt(() -> aiMenuItem("Correct Grammar")));
      assertNull(onEdt(() -> item(Arrays.asList(editor().getTextPage().createContextMenu().getComponents()), "Correct Grammar")));
    } finally {
      setEnabledInOptions(true);
    }
    // Enabling reloads the actions.
    waitFor(() -> aiMenuItem("Correct Grammar"), "the actions back in the AI menu");
  }

  /**
   * Checks or unchecks the enabling option on the plugin's page of the host's preferences, then presses OK.
   */
  private static void setEnabledInOptions(boolean enabled) throws Exception {
    // The key of the plugin's option page is read from the workspace, so the preferences open on
    // that page.
    String key = onEdt(() -> host.getWorkspace().getOptionPages().stream()
        .filter(p -> p instanceof com.valtevik.positron.plugin.preferences.PositronOptionPageExtension).findFirst().get().getKey());
    // The preferences dialog is modal, so it is opened later and its checkbox is found by
    // searching every window.
    SwingUtilities.invokeLater(() -> host.getWorkspace().showPreferencesPages(null, key, false));
    JCheckBox enable = waitFor(() -> Arrays.stream(java.awt.Window.getWindows()).flatMap(w -> find(w, JCheckBox.class,
        c -> tr("Positron_Enable_Checkbox").equals(c.getText())).stream()).findFirst().orElse(null), "the preferences");
    onEdt(() -> {
      enable.setSelected(enabled);
      button("OK").doClick();
      return null;
    });
  }

  // Helpers.

  /**
   * Opens a map that refers to the sample file (and a last topic) in the DITA Maps Manager, then shows the assistant
   * again.
   *
   * @return The map's location.
   */
  private static URL openMap() throws Exception {
    File map = new File(DesktopHost.dir, "guide.ditamap");
    // The map is written only once, and later tests reuse it.
    if (!map.isFile()) {
      Files.writeString(map.toPath(), "<map>\n  <title>Guide</title>\n  <topichead navtitle=\"Outside\">"
          + "<topicref href=\"topic.xml\" navtitle=\"Introduction\"/></topichead>\n  <topicref href=\"last.dita\" navtitle=\"Last\"/>\n</map>\n");
    }
    URL url = map.toURI().toURL();
    onEdt(() -> {
      host.getWorkspace().open(url);
      host.getWorkspace().showView(VIEW, true);
      return null;
    });
    return url;
  }

  /**
   * Runs Create Topics from the AI menu and writes the text in its dialog.
   *
   * @return The dialog.
   */
  private static java.awt.Dialog createTopics(String text) throws Exception {
    // The Create Topics dialog is modal, so the click runs later and the dialog is found by its
    // title.
    SwingUtilities.invokeLater(() -> aiMenuItem("Create Topics").doClick());
    java.awt.Dialog prompt = waitFor(() -> dialog("Create Topics"), "the prompt dialog");
    onEdt(() -> {
      List<JTextArea> areas = find(prompt, JTextArea.class, JTextArea::isEditable);
      // The last editable area in the dialog is the one the text is written into.
      areas.get(areas.size() - 1).setText(text);
      return null;
    });
    return prompt;
  }

  private static void send(String message) throws Exception {
    onEdt(() -> {
      // The chat input is taken as the last editable area in the view, because editing a message
      // adds editable areas above it.
      List<JTextArea> input = find(view(), JTextArea.class, JTextArea::isEditable);
      input.get(input.size() - 1).setText(message);
      viewButton("Send").doClick();
      return null;
    });
  }

  /**
   * @return The texts of the labels of the view.
   */
  private static List<String> labels() {
    return find(view(), JLabel.class, l -> l.getText() != null).stream().map(JLabel::getText).collect(Collectors.toList());
  }

  /**
   * @return The showing dialog with the title, or null.
   */
  private static java.awt.Dialog dialog(String title) {
    return Arrays.stream(java.awt.Window.getWindows()).filter(w -> w instanceof java.awt.Dialog && w.isShowing()
        && title.equals(((java.awt.Dialog) w).getTitle())).map(java.awt.Dialog.class::cast).findFirst().orElse(null);
  }

  private static String tr(String key) {
    // Buttons and titles show translated text, so each lookup uses the same translation the UI
    // uses.
    return Translator.getInstance().getTranslation(key);
  }

  private static DesktopEditor editor() {
    // Editor 0 is the sample file; tests that open other documents close them again.
    return host.getWorkspace().getEditors().get(0);
  }

  private static String editorText() throws Exception {
    return onEdt(() -> editor().getTextPage().getTextArea().getText());
  }

  private static void select(String text) throws Exception {
    onEdt(() -> {
      host.getWorkspace().select(editor());
      JTextArea area = editor().getTextPage().getTextArea();
      // The first occurrence of the text is selected, and the text must be present in the
      // document.
      int start = area.getText().indexOf(text);
      area.select(start, start + text.length());
      return null;
    });
  }

  private static JComponent view() {
    return host.getWorkspace().getView(VIEW);
  }

  /**
   * @return The last showing button of the view whose action or text has the name, or null.
   */
  private static AbstractButton viewButton(String name) {
    List<AbstractButton> found = find(view(), AbstractButton.class, b -> name.equals(b.getText())
        || b.getAction() != null && name.equals(b.getAction().getValue(Action.NAME)));
    // The last match is taken, so a button name that appears in several messages resolves to the
    // newest one.
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }

  /**
   * @return The texts of the messages shown in the chat.
   */
  private static List<String> replies() {
    // Message texts are shown in areas that cannot be edited, unlike the input and any message
    // being edited.
    return find(view(), JTextArea.class, a -> !a.isEditable()).stream().map(JTextArea::getText).collect(Collectors.toList());
  }

  private static JMenuItem aiMenuItem(String text) {
    JMenuBar bar = host.getWindow().getFrame().getJMenuBar();
    // The items come from the menu bar's menu titled "AI", and every component of the bar is cast
    // to JMenu.
    return item(Arrays.stream(bar.getComponents()).filter(c -> "AI".equals(((JMenu) c).getText()))
        .flatMap(c -> Arrays.stream(((JMenu) c).getMenuComponents())).collect(Collectors.toList()), text);
  }
}
