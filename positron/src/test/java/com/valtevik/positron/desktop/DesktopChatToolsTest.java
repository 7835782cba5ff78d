/*
 * Drives the chat panel of the assistant view through its buttons, menus and dialogs in a host
 * started once. It covers quick search, encrypted history, favorites, export and import, editor
 * variables, attachments, recorded examples, the mic action and the diff preview. Before each test
 * the setup waits for the chat to be idle, starts a new chat, fills the current editor with SAMPLE
 * and selects "The first paragraph.", so the AI's answer, which echoes its prompt after "Reply to:
 * ", can be predicted. Items that open modal dialogs are clicked through invokeLater, leaving the
 * EDT free while window, chooseFile or clickInDialog find the dialog. Tests depend on @Order, as
 * the history test expects the quick search chat.
 */
package com.valtevik.positron.desktop;

import static com.valtevik.positron.desktop.DesktopHost.button;
import static com.valtevik.positron.desktop.DesktopHost.find;
import static com.valtevik.positron.desktop.DesktopHost.onEdt;
import static com.valtevik.positron.desktop.DesktopHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.actions.RecordMicAction;
import com.valtevik.positron.api.connector.dto.SpeechToTextRequest;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.ChatPanel;
import com.valtevik.positron.plugin.chat.favorites.AddFavoriteDialog;
import com.valtevik.positron.plugin.chat.quickfind.QuickSearchActionDialog;
import com.valtevik.positron.plugin.recordexamples.EditorRecorder;
import com.valtevik.positron.plugin.recordexamples.InstructionsSaverDialog;
import com.valtevik.positron.plugin.recordexamples.StartRecordingDialog;
import com.valtevik.positron.stubs.desktop.DesktopHostLauncher;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The chat's tools in the desktop plugin started by the desktop host launcher: quick action search, history,
 * favorites, import/export, editor variables and attachments, recording examples, speech to text and the diff
 * preview of an AI change.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopChatToolsTest {

  /**
   * The option key under which past chats are kept as a JSON array of encrypted strings; clearing
   * the history removes the key altogether.
   */
  private static final String HISTORY = "oxygen.positron.plugin.chat.history.encrypted";

  private static DesktopHostLauncher host;
  /**
   * The one chat panel of the assistant view, looked up once and used by conversation, userInput
   * and the favorites lookups.
   */
  private static ChatPanel chat;

  @BeforeAll
  static void start() throws Exception {
    host = DesktopHost.start();
    DesktopHost.login();
    // find returns every match in the view, and the first ChatPanel is taken.
    chat = onEdt(() -> find(host.getWorkspace().getView("PositronPluginViewID"), ChatPanel.class, c -> true).get(0));
  }

  @BeforeEach
  void newChatOnTheSelectedParagraph() throws Exception {
    // A button labelled Send is taken as the sign that no request is still running; without this
    // wait a reply from the previous test could mix into the next one.
    waitFor(() -> button("Send") != null, "the chat to be idle");
    onEdt(() -> {
      toolButton("New chat").doClick();
      JTextArea text = host.getWorkspace().getCurrentEditor().getTextPage().getTextArea();
      text.setText(DesktopHost.SAMPLE);
      // The selection runs from "The first" up to the closing </p>, so it covers exactly "The
      // first paragraph.", the text the expected replies quote.
      text.select(text.getText().indexOf("The first"), text.getText().indexOf("</p>"));
      return null;
    });
    // The Summarize button appearing shows that the actions are ready before the test begins.
    waitFor(() -> button("Summarize"), "the actions");
  }

  @Test
  @Order(1)
  void quickSearchRunsTheChosenAction() throws Exception {
    onEdt(() -> {
      toolButton("Quick Search Action").doClick();
      return null;
    });
    QuickSearchActionDialog dialog = window(QuickSearchActionDialog.class);
    onEdt(() -> {
      JTextField search = find(dialog, JTextField.class, f -> true).get(0);
      search.setText("summ");
      // Enter is fired through the field's input map and action map instead of a key event, so the
      // bound action runs without the field needing focus; it runs the action matching "summ".
      search.getActionMap().get(search.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)))
          .actionPerformed(new ActionEvent(search, 0, ""));
      return null;
    });
    waitFor(() -> conversation().contains("Reply to: The first paragraph."), "the reply to the action");
    assertTrue(conversation().contains("Summarize"));
    // Running the action also disposes of the search dialog.
    assertFalse(dialog.isDisplayable());
  }

  @Test
  @Order(2)
  void aPastChatIsStoredEncryptedReopenedAndCleared() throws Exception {
    // Exactly one stored chat is expected: the quick search chat, set aside when this test's setup
    // started a new chat.
    String[] stored = new ObjectMapper().readValue(host.getWorkspace().getOption(HISTORY, "[]"), String[].class);
    assertEquals(1, stored.length);
    // The stored entry must not hold the reply in plain text, yet decrypting it with the host's
    // UtilAccess gives the reply back.
    assertFalse(stored[0].contains("Reply to"));
    assertTrue(host.getWorkspace().getStandaloneHost().getUtilAccess().decrypt(stored[0]).contains("Reply to: The first paragraph."));

    onEdt(() -> {
      toolButton("New chat").doClick();
      return null;
    });
    waitFor(() -> !conversation().contains("Reply to"), "the new chat");
    SplitMenuButton history = onEdt(() -> (SplitMenuButton) find(host.getWorkspace().getView("PositronPluginViewID"), AbstractButton.class,
        b -> "History".equals(b.getToolTipText())).get(0));
    onEdt(() -> {
      // The past chat is listed under a text starting with "Summarize", the action that began it,
      // and menuItem matches by prefix.
      menuItem(history, "Summarize").doClick();
      return null;
    });
    waitFor(() -> conversation().contains("Reply to: The first paragraph."), "the reopened chat");

    // The confirmation dialog is modal, so the click is queued with invokeLater and clickInDialog
    // then answers Yes from the test thread.
    SwingUtilities.invokeLater(() -> menuItem(history, "Clear history").doClick());
    clickInDialog("Yes");
    waitFor(() -> host.getWorkspace().getOption(HISTORY, null) == null, "the history to be cleared");
    // With nothing left, Clear history is disabled.
    assertFalse(onEdt(() -> menuItem(history, "Clear history").isEnabled()));
  }

  @Test
  @Order(3)
  void aFavoritePromptIsAddedUsedAndRemoved() throws Exception {
    SplitMenuButton favorites = onEdt(() -> (SplitMenuButton) find(chat, AbstractButton.class, b -> "Favorites".equals(b.getToolTipText())).get(0));
    onEdt(() -> {
      // The ${selection} variable is stored in the favorite as typed, without being expanded.
      chat.setUserInput("Shorten ${selection}");
      return null;
    });
    // Add to favorites opens a modal dialog, hence invokeLater before window waits for it.
    SwingUtilities.invokeLater(() -> menuItem(favorites, "Add to favorites...").doClick());
    AddFavoriteDialog dialog = window(AddFavoriteDialog.class);
    onEdt(() -> {
      find(dialog, JTextField.class, f -> true).get(0).setText("Shorten");
      dialog.getOkButton().doClick();
      return null;
    });
    waitFor(() -> menuItem(favorites, "Shorten"), "the favorite");
    // The name "Shorten" must not show in the option value, since favorites are stored encrypted.
    assertFalse(host.getWorkspace().getOption("oxygen.positron.plugin.favorite.prompts.encrypted", "").contains("Shorten"));

    onEdt(() -> {
      chat.setUserInput("");
      // The input is emptied first, so the assertion shows that choosing the favorite puts its
      // prompt, still unexpanded, into the input.
      menuItem(favorites, "Shorten").doClick();
      return null;
    });
    assertEquals("Shorten ${selection}", onEdt(DesktopChatToolsTest::userInput));

    onEdt(() -> {
      menuItem(favorites, "Remove from favorites").doClick();
      return null;
    });
    // Once the favorite is removed, its menu item is gone.
    assertNull(onEdt(() -> menuItem(favorites, "Shorten")));
  }

  @Test
  @Order(4)
  void aChatIsExportedToJsonAndImportedBack() throws Exception {
    onEdt(() -> {
      button("Correct Grammar").doClick();
      return null;
    });
    waitFor(() -> conversation().contains("Reply to: The first paragraph."), "the reply");
    File exported = new File(DesktopHost.dir, "chat.json");
    SplitMenuButton actions = onEdt(() -> (SplitMenuButton) button("Actions"));
    onEdt(() -> {
      // The Actions split button is clicked before its popup items are looked up, here and again
      // before the import.
      actions.doClick();
      return null;
    });
    SwingUtilities.invokeLater(() -> menuItem(actions, "Export Conversation...").doClick());
    chooseFile(exported);
    // The export also opens the written file in the editor, so the wait checks both the file and
    // the editor location.
    waitFor(() -> exported.isFile() && host.getWorkspace().getCurrentEditor().getEditorLocation().getPath().endsWith("chat.json"),
        "the exported chat in the editor");
    // The pretty-printed JSON has a space on each side of the colon, so the expected text is
    // written the same way.
    assertTrue(Files.readString(exported.toPath()).contains("\"content\" : \"Reply to: The first paragraph.\""));

    onEdt(() -> {
      toolButton("New chat").doClick();
      actions.doClick();
      return null;
    });
    waitFor(() -> !conversation().contains("Reply to"), "the new chat");
    SwingUtilities.invokeLater(() -> menuItem(actions, "Import Conversation...").doClick());
    chooseFile(exported);
    // The imported chat brings back both the action's name and its reply.
    waitFor(() -> conversation().contains("Correct Grammar") && conversation().contains("Reply to: The first paragraph."),
        "the imported chat");
  }

  @Test
  @Order(5)
  void editorVariablesAndAnAttachedFileAreExpandedInTheMessage() throws Exception {
    File notes = new File(DesktopHost.dir, "notes.txt");
    Files.writeString(notes.toPath(), "Attached notes");
    onEdt(() -> {
      chat.setUserInput("Check ");
      // The variables button is found by its translated tooltip; its item starts with
      // "${selection}" and is matched by that prefix, because its text may go on past it.
      SplitMenuButton variables = (SplitMenuButton) find(chat, AbstractButton.class, b -> tr("Insert_vars_tooltip").equals(b.getToolTipText())).get(0);
      Arrays.stream(variables.getPopupMenu().getComponents()).map(c -> (JMenuItem) c)
          .filter(i -> i.getText().startsWith("${selection}")).findFirst().get().doClick();
      return null;
    });
    assertEquals("Check ${selection}", onEdt(DesktopChatToolsTest::userInput));
    // The attach button's tooltip is the translation with a period added, so the period is
    // appended here.
    SwingUtilities.invokeLater(() -> toolButton(tr("Attach_tooltip") + ".").doClick());
    chooseFile(notes);
    // The attachment goes into the input as ${attach(absolute path)}, straight after the text
    // already there.
    assertEquals("Check ${selection}${attach(" + notes.getAbsolutePath() + ")}", onEdt(DesktopChatToolsTest::userInput));
    onEdt(() -> {
      button("Send").doClick();
      return null;
    });
    // The reply shows ${selection} expanded to the selected paragraph text.
    waitFor(() -> conversation().contains("Reply to: Check The first paragraph."), "the reply to the expanded message");
  }

  @Test
  @Order(6)
  void recordedEditsAreSavedAsAnActionAndAsAFavorite() throws Exception {
    // The recorded edit replaces the first "." after the selection start with "!".
    record("Use exclamation marks.", ".", "!");
    InstructionsSaverDialog saver = window(InstructionsSaverDialog.class);
    String instructions = onEdt(saver::getInstructionsText);
    // The instructions come first, then "###", then each recorded edit as an Input and Output
    // pair.
    assertTrue(instructions.startsWith("Use exclamation marks.\n###\nInput:\n.\nOutput:\n!\n"), instructions);
    onEdt(() -> {
      // The name field is the only text field still empty.
      find(saver, JTextField.class, f -> f.getText().isEmpty()).get(0).setText("Exclaim");
      saver.getOkButton().doClick();
      return null;
    });
    // Actions are saved as <name>.json under an actions folder in DesktopHost.dir, and the file is
    // then opened in the editor.
    File action = new File(DesktopHost.dir, "actions/Exclaim.json");
    waitFor(() -> action.isFile() && host.getWorkspace().getCurrentEditor().getEditorLocation().getPath().endsWith("Exclaim.json"),
        "the action file in the editor");
    String json = Files.readString(action.toPath());
    assertTrue(json.contains("\"title\" : \"Exclaim\"") && json.contains("\"completion\" : \"!\""), json);
    // The saved action also shows up among the action buttons.
    waitFor(() -> button("Exclaim"), "the recorded action among the actions");

    onEdt(() -> host.getWorkspace().open(new File(DesktopHost.dir, "topic.xml").toURI().toURL()));
    // The setup is called directly, giving the second recording a fresh chat and selection in the
    // reopened topic.xml.
    newChatOnTheSelectedParagraph();
    record("Say it twice.", "paragraph", "paragraph paragraph");
    InstructionsSaverDialog second = window(InstructionsSaverDialog.class);
    onEdt(() -> {
      // Picking the favorite radio button switches how the recording is saved; the name field is
      // taken to be the last text field.
      find(second, JRadioButton.class, r -> r.getText().equals(tr("As_favorite_prompt_radio"))).get(0).doClick();
      List<JTextField> fields = find(second, JTextField.class, f -> true);
      fields.get(fields.size() - 1).setText("Twice");
      second.getOkButton().doClick();
      return null;
    });
    SplitMenuButton favorites = onEdt(() -> (SplitMenuButton) find(chat, AbstractButton.class, b -> "Favorites".equals(b.getToolTipText())).get(0));
    assertTrue(onEdt(() -> menuItem(favorites, "Twice") != null));
    // Saving as a favorite also puts the instructions into the chat input.
    assertTrue(onEdt(DesktopChatToolsTest::userInput).startsWith("Say it twice.\n###"));
  }

  @Test
  @Order(7)
  void theMicButtonRecordsAndTheSpeechIsSentForText() throws Exception {
    AbstractButton mic = onEdt(() -> toolButton("Start recording mic"));
    onEdt(() -> {
      mic.doClick();
      return null;
    });
    // No sound device here: recording stops at the line, and the button is ready again.
    waitFor(() -> host.getWorkspace().getShownMessages().stream().anyMatch(m -> m.startsWith("Could not start recording.")),
        "the recording error");
    // Once recording has failed, the action's short description returns to "Start recording mic",
    // which shows the mic is ready again.
    waitFor(() -> "Start recording mic".equals(mic.getAction().getValue(Action.SHORT_DESCRIPTION)), "the mic to be ready");

    // The provider the mic action sends the audio to, with audio made here.
    java.lang.reflect.Field field = RecordMicAction.class.getDeclaredField("aiCompletionProvider");
    // The provider is read by reflection from the action's private supplier field, as the action
    // offers no getter for it.
    field.setAccessible(true);
    @SuppressWarnings("unchecked")
    AICompletionDetailsProvider provider = ((Supplier<AICompletionDetailsProvider>) field.get(mic.getAction())).get();
    // 32000 zero bytes at 16000 Hz, 16-bit mono, are 16000 frames of 2 bytes each, which is one
    // second of audio; the stream length passed is 16000 frames.
    byte[] samples = new byte[32000];
    ByteArrayOutputStream wav = new ByteArrayOutputStream();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), new AudioFormat(16000, 16, 1, true, false), 16000),
        AudioFileFormat.Type.WAVE, wav);
    assertTrue(provider.isEnabledSpeechToText());
    // The speech-to-text answer repeats the WAV size, the MIME type, the duration and the language
    // it was sent.
    assertEquals("Transcribed " + wav.size() + " bytes of audio/wav (1 s) in en-US",
        provider.convertSpeechToText(new SpeechToTextRequest(wav.toByteArray(), 1, "audio/wav", "en-US")));
  }

  @Test
  @Order(8)
  void anAIChangeIsPreviewedInTheHostDiffAndSaved() throws Exception {
    onEdt(() -> {
      button("Correct Grammar").doClick();
      return null;
    });
    AbstractButton preview = waitFor(() -> toolButton("Preview"), "the preview button of the reply");
    // Preview is queued with invokeLater, and the diff window is then found as any showing JFrame
    // other than the main one.
    SwingUtilities.invokeLater(preview::doClick);
    JFrame diff = waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JFrame && w.isShowing()
        && w != host.getWindow().getFrame()).map(w -> (JFrame) w).findFirst().orElse(null), "the diff window");
    List<JTextArea> sides = onEdt(() -> find(diff, JTextArea.class, t -> true));
    // The first text area holds the current text and the second holds the proposed one.
    assertEquals(DesktopHost.SAMPLE, onEdt(() -> sides.get(0).getText()));
    assertEquals(DesktopHost.SAMPLE.replace("<p>The", "<p>Reply to: The"), onEdt(() -> sides.get(1).getText()));
    // The inserted text is the one difference marked.
    assertEquals(1, onEdt(() -> sides.get(1).getHighlighter().getHighlights().length));
    assertEquals("Reply to: ", onEdt(() -> {
      javax.swing.text.Highlighter.Highlight mark = sides.get(1).getHighlighter().getHighlights()[0];
      // The highlighted range is read back as text to show that exactly the inserted prefix is
      // marked.
      return sides.get(1).getText(mark.getStartOffset(), mark.getEndOffset() - mark.getStartOffset());
    }));

    // The user takes the change into the current text and saves it: the editor gets it.
    onEdt(() -> {
      // After the proposed text is copied into the current side, the first two items of the diff's
      // first menu are clicked in order; the editor then holds the new text and the frame is
      // disposed of.
      sides.get(0).setText(sides.get(1).getText());
      diff.getJMenuBar().getMenu(0).getItem(0).doClick();
      diff.getJMenuBar().getMenu(0).getItem(1).doClick();
      return null;
    });
    assertEquals(DesktopHost.SAMPLE.replace("<p>The", "<p>Reply to: The"),
        onEdt(() -> host.getWorkspace().getCurrentEditor().getTextPage().getTextArea().getText()));
    assertFalse(diff.isDisplayable());
  }

  @Test
  @Order(9)
  void aRecordedExampleMadeTwiceIsSavedTwiceInTheAction() throws Exception {
    record("Use exclamation marks.", ".", "!");
    InstructionsSaverDialog saver = window(InstructionsSaverDialog.class);
    onEdt(() -> {
      // Writing the same example twice into the editable instructions area checks that repeated
      // examples are kept rather than merged.
      find(saver, JTextArea.class, JTextArea::isEditable).get(0)
          .setText("Use exclamation marks.\n###\nInput:\n.\nOutput:\n!\nInput:\n.\nOutput:\n!\n");
      find(saver, JTextField.class, f -> f.getText().isEmpty()).get(0).setText("Marks");
      saver.getOkButton().doClick();
      return null;
    });
    File action = new File(DesktopHost.dir, "actions/Marks.json");
    waitFor(() -> action.isFile(), "the action file");
    // Whitespace is stripped so the check does not depend on how the JSON is indented.
    String json = Files.readString(action.toPath()).replaceAll("\\s", "");
    // The examples array must end with two identical prompt and completion pairs.
    assertTrue(json.contains("{\"prompt\":\".\",\"completion\":\"!\"},{\"prompt\":\".\",\"completion\":\"!\"}]"), json);
  }

  /**
   * Records an edit of the current editor: starts recording with the instructions, replaces the first occurrence of
   * the text after the selection start, then stops.
   */
  private static void record(String instructions, String from, String to) throws Exception {
    // Recording goes through the Actions popup: start the recording, make the edit, then stop.
    // Stopping opens the saver dialog, which callers pick up with window.
    SplitMenuButton actions = onEdt(() -> (SplitMenuButton) button("Actions"));
    onEdt(() -> {
      actions.doClick();
      return null;
    });
    SwingUtilities.invokeLater(() -> menuItem(actions, tr("Record_changes_action_name")).doClick());
    StartRecordingDialog start = window(StartRecordingDialog.class);
    onEdt(() -> {
      find(start, JTextArea.class, JTextArea::isEditable).get(0).setText(instructions);
      start.getOkButton().doClick();
      return null;
    });
    // The edit must wait until the recorder is running, or it would not be captured.
    waitFor(() -> EditorRecorder.getInstance().isRunning(), "the recording");
    onEdt(() -> {
      JTextArea text = host.getWorkspace().getCurrentEditor().getTextPage().getTextArea();
      // The search starts at the selection start so the edit falls inside the selected text; if
      // from is not found, indexOf gives -1 and replaceRange throws.
      int at = text.getText().indexOf(from, text.getSelectionStart());
      text.replaceRange(to, at, at + from.length());
      // Actions is clicked again so its popup holds the Stop item before that item is looked up.
      actions.doClick();
      return null;
    });
    // Stop is queued with invokeLater because it opens the modal saver dialog.
    SwingUtilities.invokeLater(() -> menuItem(actions, tr("Stop_recording_action_name")).doClick());
  }

  private static String conversation() {
    StringBuilder text = new StringBuilder();
    // Message areas are recognised by a class name ending in MessageTextArea, and their texts are
    // joined one per line, so a check passes if any message contains the text.
    find(chat, JTextArea.class, t -> t.getClass().getName().endsWith("MessageTextArea")).forEach(t -> text.append(t.getText()).append('\n'));
    return text.toString();
  }

  private static String userInput() {
    // The input area is found by its class name, and the first match is read.
    return find(chat, JTextArea.class, t -> t.getClass().getName().contains("UserInputComponent")).get(0).getText();
  }

  /**
   * @return The showing button of the assistant view whose action has the name or the tooltip, or null.
   */
  private static AbstractButton toolButton(String nameOrTooltip) {
    // Buttons without an Action are skipped; a button matches when the given text equals either
    // the action's NAME or its SHORT_DESCRIPTION.
    return find(host.getWorkspace().getView("PositronPluginViewID"), AbstractButton.class, b -> b.getAction() != null && (nameOrTooltip.equals(b.getAction().getValue(Action.NAME))
        || nameOrTooltip.equals(b.getAction().getValue(Action.SHORT_DESCRIPTION)))).stream().findFirst().orElse(null);
  }

  private static JMenuItem menuItem(SplitMenuButton button, String textStart) {
    // Only JMenuItems with non-null text are tried, and the first whose text starts with textStart
    // is returned, or null if none does.
    return Arrays.stream(button.getPopupMenu().getComponents()).filter(c -> c instanceof JMenuItem)
        .map(c -> (JMenuItem) c).filter(i -> i.getText() != null && i.getText().startsWith(textStart)).findFirst().orElse(null);
  }

  private static <T extends Window> T window(Class<T> type) throws Exception {
    // Polls until a showing window of the given type appears; the type's simple name is used in
    // the waiting message.
    return waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast)
        .findFirst().orElse(null), type.getSimpleName());
  }

  private static void chooseFile(File file) throws Exception {
    // The chooser is searched for inside every showing JDialog, because the dialog's own class is
    // not known.
    JFileChooser chooser = waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
        .flatMap(w -> find((JDialog) w, JFileChooser.class, c -> true).stream()).findFirst().orElse(null), "the file chooser");
    onEdt(() -> {
      chooser.setSelectedFile(file);
      // Setting the file and approving the selection stand in for typing a name and pressing the
      // chooser's approve button.
      chooser.approveSelection();
      return null;
    });
  }

  private static void clickInDialog(String text) throws Exception {
    // The button must match the text exactly, and the first match in any showing dialog is
    // clicked.
    JButton b = waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
        .flatMap(w -> find((JDialog) w, JButton.class, x -> text.equals(x.getText())).stream()).findFirst().orElse(null), text);
    onEdt(() -> {
      b.doClick();
      return null;
    });
  }

  /**
   * Labels that depend on the locale are looked up through the Translator, so the tests match the
   * translated texts.
   */
  private static String tr(String key) {
    return Translator.getInstance().getTranslation(key);
  }
}
