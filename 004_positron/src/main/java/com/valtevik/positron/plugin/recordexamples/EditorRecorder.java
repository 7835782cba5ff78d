package com.valtevik.positron.plugin.recordexamples;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.core.plugin.Translator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.diff.api.DiffException;
import ro.sync.diff.api.DiffOptions;
import ro.sync.diff.api.Difference;
import ro.sync.diff.api.DifferencePerformer;
import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.util.CompareUtilAccess;

/**
 * Records and build examples from changes in the current editor.
 * 
 * <br/>
 * <br/>
 * The class listens for 'WSEditor' changes
 *
 */
public class EditorRecorder {

  /**
   * Initialize on demand singleton holder idiom.
   * 
   */
  private static class SingletonHelper{
    /**
     * Created on the first getInstance call; JVM class initialization makes this thread-safe
     * without locking.
     */
    private static final EditorRecorder INSTANCE = new EditorRecorder();
  }

  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(EditorRecorder.class.getName());

  /**
   * RUNNNING is set only after a confirmed start dialog and a snapshot of the current editor;
   * stopRecording sets NOT_RUNNING again.
   */
  public static enum State{
    RUNNNING, NOT_RUNNING
  }

  /**
   * A start recording dialog provider.
   */
  private static StartRecordingDialogProvider startRecordingDialogProvider = null;

  /**
   * Map of initial content. 
   */
  private Map<URL, String> initialContent = new HashMap<>();

  /**
   * Current state.
   */
  private State currentState = State.NOT_RUNNING;

  /**
   * Current listener.
   */
  private WSEditorChangeListener editorChangeListener;

  /**
   * Prompt written in start dialog by the user
   */
  private Optional<String> userInstructionsFromDialog;

  /**
   * @return The current instance.
   */
  public static EditorRecorder getInstance() {
    return SingletonHelper.INSTANCE;
  }

  /**
   * Set the start recording dialog provider.
   * 
   * @param startRecordingDialogProvider Provider that returns the start recording dialog.
   */
  public static void setStartRecordingDialogProvider(StartRecordingDialogProvider startRecordingDialogProvider) {
    // Static and shared by the singleton. If it is never set, getInstructionsFromUser stays empty
    // and startRecording records nothing.
    EditorRecorder.startRecordingDialogProvider = startRecordingDialogProvider;
  }

  /**
   * Start recording changes
   */
  public void startRecording() {
    // Drops snapshots from an earlier session so diffs only compare against content captured from
    // now on.
    initialContent.clear();

    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    WSEditor currentEditor = pluginWorkspace.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);

    if (currentEditor == null) {
      String message = Translator.getInstance().getTranslation("Recording_failure_because_no_editor_opened");
      pluginWorkspace.showErrorMessage(message);
    } else {
      userInstructionsFromDialog = getInstructionsFromUser();

      // An empty Optional comes from a missing provider, a missing dialog or an unconfirmed
      // dialog. No snapshot or listener is added then, and the state stays NOT_RUNNING.
      if(userInstructionsFromDialog.isEmpty()) {
        // No instructions, no need to do anything
        return;
      }

      // The snapshot is taken before the listener is attached, so every edit made after this point
      // shows up in the diff.
      storeInitialContent(currentEditor.getEditorLocation());

      editorChangeListener = new WSEditorChangeListener() {

        @Override
        public void editorActivated(URL editorLocation) {
          // Stores the editor content of the new activated editor
          if(!initialContent.containsKey(editorLocation)) {
            // Only the first activation of an editor is snapshotted. Switching back keeps the
            // original snapshot, so changes accumulate over the whole session.
            storeInitialContent(editorLocation);
          }
        }
      };

      pluginWorkspace.addEditorChangeListener(editorChangeListener, PluginWorkspace.MAIN_EDITING_AREA);
      currentState = State.RUNNNING;
    }

  }

  /**
   * Get prompt written by user in start dialog.
   * 
   * @return The prompt.
   */
  @VisibleForTesting
  Optional<String> getInstructionsFromUser() {
    // Stays empty unless a dialog exists and showDialog returns 1.
    Optional<String> fromUser = Optional.empty();
    if(startRecordingDialogProvider != null) {
      StartRecordingDialogInterface startRecordingDialog = startRecordingDialogProvider.getStartRecordingDialog();
      // 1 means the user confirmed the dialog
      if (startRecordingDialog != null && startRecordingDialog.showDialog() == 1) {
        fromUser = Optional.of(startRecordingDialog.getPromptDescription());
      }
    }
    return fromUser;
  }

  /**
   * Get example for all changes performed in all editors, in the current examples editing session. An examples editing session begins with the {@link #startRecording()}, and
   * and ends with the {@link #stopRecording()} call.
   * 
   * @return All examples collected in current examples editing session.
   */
  List<DiffEntry> getAllExamples() {
    return getAllExamples(initialContent);
  }

  /**
   * @param diffedContent Documents content.
   * 
   * @return All examples of the changes performed by the user on each editor in the given map.
   */
  private List<DiffEntry> getAllExamples(Map<URL, String> diffedContent) {
    List<DiffEntry> examples = new ArrayList<>();
    
    // One example at most per snapshotted editor. Editors with no differences add nothing.
    for (Map.Entry<URL, String> entry : diffedContent.entrySet()) {
      // From each editor get an example
      Optional<DiffEntry> diffEntry = Optional.empty();
      try {
        diffEntry = getExample(entry.getKey(), entry.getValue());
      } catch (DiffException e) {
        // A failed diff on one editor is reported, and the remaining editors are still processed.
        logger.debug(e.getMessage());
        // No URL is passed, so the reported result cannot navigate to the editor.
        shorErrorInResultsView(e, null);
      }
      
      // Only if the example is not empty add it to the list of examples
      if (diffEntry.isEmpty()) {
        continue;
      }
      examples.add(diffEntry.get());
    }
    
    logger.debug("Examples:\n{}", examples);
    return examples;
  }
  /**
   * Show short error in Oxygen results page.
   * 
   * @param caughtException Exception thrown.
   * @param editedUrl Edited URL, which causes the exception. May be null.
   */
  private void shorErrorInResultsView(Exception caughtException, URL editedUrl) {
    ResultsManager resultsManager = PluginWorkspaceProvider.getPluginWorkspace().getResultsManager();
    DocumentPositionedInfo resultInfo = new DocumentPositionedInfo(DocumentPositionedInfo.SEVERITY_ERROR, caughtException.getMessage());
    // This will make the result clickable, and navigate to the URL on which the exception occurs. If the editedURL is null then no navigation
    // is possible.
    if(editedUrl != null) {
      resultInfo.setAdditionalInfo(editedUrl);
    }
    resultsManager.addResult(Translator.getInstance().getTranslation("Error"), resultInfo, ResultsManager.ResultType.PROBLEM,
        true, true);
  }

  /**
   * Stop recording.
   * 
   * @return Instructions and examples to persist
   */
  public InstructionsWithExamples stopRecording() {
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();

    // The listener is removed first so no new snapshots are added while the examples are built.
    pluginWorkspace.removeEditorChangeListener(editorChangeListener, PluginWorkspace.MAIN_EDITING_AREA);

    // Expects a confirmed startRecording, which sets the instructions. Examples must be built
    // before the snapshots are cleared below, or the list would be empty.
    InstructionsWithExamples prompt = new InstructionsWithExamples(userInstructionsFromDialog.get(), getAllExamples());
    userInstructionsFromDialog = Optional.empty();
    initialContent.clear();
    currentState = State.NOT_RUNNING;
    return prompt;
  }

  /**
   * Get diff between initial content and final editor content
   * 
   * @param editorURL The editor URL.
   * @param initialContent The initial content of the editor.
   * 
   * @return an example.
   * 
   * @throws DiffException If the diff cannot be performed.
   */
  public Optional<DiffEntry> getExample(URL editorURL, String initialContent) throws DiffException {
    Optional<DiffEntry> exampleToReturn = Optional.empty();

    // Read again now. A closed editor is read from its URL, and unreadable content becomes an
    // empty string.
    String modifiedEditorContent = getCurrentContentFromEditor(editorURL);
    List<Difference> diffs = performDiff(new StringReader(initialContent), new StringReader(modifiedEditorContent));

    if (!diffs.isEmpty()) {
      // Seeds the span from the first difference; the loop widens it. Left differences at [10,15)
      // and [40,42) give [10,42), so unchanged text in between becomes part of the example.
      int leftMinIndex = diffs.get(0).getLeftIntervalStart();
      int leftMaxIndex = diffs.get(0).getLeftIntervalEnd();

      int rightMinIndex = diffs.get(0).getRightIntervalStart();
      int rightMaxIndex = diffs.get(0).getRightIntervalEnd();

      for (Difference difference : diffs) {
        // Guarded so the substrings are only built when debug logging is on.
        if(logger.isDebugEnabled() ) {
          logger.debug("LEFT: {}", (difference.getLeftIntervalStart() + " - " + difference.getLeftIntervalEnd()));
          logger.debug(initialContent.substring(difference.getLeftIntervalStart(), difference.getLeftIntervalEnd()));

          logger.debug("RIGHT: {}", (difference.getRightIntervalStart() + " " + difference.getRightIntervalEnd()));
          logger.debug(modifiedEditorContent.substring(difference.getRightIntervalStart(), difference.getRightIntervalEnd()));
        }

        leftMinIndex = Integer.min(leftMinIndex, difference.getLeftIntervalStart());
        leftMaxIndex = Integer.max(leftMaxIndex, difference.getLeftIntervalEnd());
        rightMinIndex = Integer.min(rightMinIndex, difference.getRightIntervalStart());
        rightMaxIndex = Integer.max(rightMaxIndex, difference.getRightIntervalEnd());
      }

      // Each side keeps the text of the whole changed span and its bounds; the end bound is
      // exclusive, as it is used with substring.
      exampleToReturn = Optional.of(new DiffEntry(
          initialContent.substring(leftMinIndex, leftMaxIndex),
          modifiedEditorContent.substring(rightMinIndex, rightMaxIndex),
          leftMinIndex, leftMaxIndex,
          rightMinIndex, rightMaxIndex));
    }
    return exampleToReturn;
  }

  /**
   * Perform diff between the initial content and the final content.
   * 
   * @param initialContentReader Reader for the initial content.
   * @param finalContentReader Reader for the final content.
   * @return The differences between initial and final content.
   * 
   * @throws DiffException If it is not possible to create the diff.
   */
  List<Difference> performDiff(Reader initialContentReader, Reader finalContentReader) throws DiffException {
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    // Use the Diff API to create a DifferencePerformer
    CompareUtilAccess compareUtilAccess = pluginWorkspace.getCompareUtilAccess();
    DifferencePerformer diffPerformer = compareUtilAccess.createDiffPerformer();

    DiffOptions options = new DiffOptions();
    options.setAlgorithm(4);

    // Perform the diff operation and return the result
    return diffPerformer.performDiff(
        initialContentReader,
        finalContentReader,
        null,
        null,
        null,
        options, null);

  }

  /**
   * @return <code>true</code> If is listening to changes
   */
  public boolean isRunning() {
    return currentState == State.RUNNNING;
  }

  /**
   * Storres the content of the given editor URL.
   * 
   * @param editorLocation Location of the editor.
   */
  void storeInitialContent(URL editorLocation) {
    // Replaces any earlier snapshot stored for the same URL.
    String initialContentOfEditor = getCurrentContentFromEditor(editorLocation);
    initialContent.put(editorLocation, initialContentOfEditor);
  }

  /**
   * Get content for on URL. <i>Note: The function gets the content from the WSEditor content reader, if the editor is open.</i>
   * Otherwise the content is read from the URL.<br/>
   * If the content can not be read the function returns an empty string.
   * 
   * @param editorLocation Editor URL.
   * @return The content.
   */
  public static String getCurrentContentFromEditor(URL editorLocation) {
    String editorContent = "";

    WSEditor editor = PluginWorkspaceProvider.getPluginWorkspace().getEditorAccess(editorLocation, PluginWorkspace.MAIN_EDITING_AREA);
    try {
      // Correct the URL
      URL correctedURL = URLUtil.correct(editorLocation);
      // An open editor is read through its own content reader; only when no editor is open is the
      // URL read.
      Reader in = (editor != null)
          ? editor.createContentReader()
          : PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().createReader(correctedURL, null);

          try(BufferedReader reader = new BufferedReader(in);) {
            // Both sides of a diff are read here. Line ends are normalized, so "a\r\nb\r\n"
            // becomes "a\nb", and diff indexes refer to this joined text.
            editorContent = reader.lines().collect(Collectors.joining("\n"));
            logger.debug("Initial editor content for {}\n: {}", editorLocation, editorContent);
          } catch (IOException e) {
            logger.debug(e.getMessage(), e);
          }
    } catch (IOException e) {
      logger.debug(e.getMessage(), e);
    }

    return editorContent;
  }

  /**
   * @return The current content for all editors.
   */
  Map<URL, String> getInitialContent() {
    // Returns the live map that the recorder itself fills and clears.
    return initialContent;
  }

  /**
   * @return The current editor change listener.
   */
  @VisibleForTesting
  WSEditorChangeListener getEditorChangeListener() {
    return editorChangeListener;
  }
}
