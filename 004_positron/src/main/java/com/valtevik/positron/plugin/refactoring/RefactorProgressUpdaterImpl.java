package com.valtevik.positron.plugin.refactoring;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.AICompletionResponse;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.actions.DefaultActionInteractor;
import com.valtevik.positron.core.actions.ParamsExpander;
import com.valtevik.positron.core.actions.types.ActionInteractorFactory;
import com.valtevik.positron.core.actions.types.BaseActionInteractor;
import com.valtevik.positron.core.aiignore.AiIgnoreManager;
import com.valtevik.positron.core.aiignore.AiIgnoreManagerProvider;
import com.valtevik.positron.core.interactions.DefaultContentInserterForAuthorPage;
import com.valtevik.positron.core.interactions.authorpage.OpenAIPrefixExtractorForAuthorPage;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.service.PositronServiceUtil;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;
import com.valtevik.positron.utilities.json.InsertMode;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.text.BadLocationException;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.document.DocumentPositionedInfo;
import ro.sync.ecss.extensions.api.component.AuthorComponentException;
import ro.sync.ecss.extensions.api.component.AuthorComponentFactory;
import ro.sync.ecss.extensions.api.component.EditorComponentProvider;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Default tracker of the status of the current refactoring process
 */
class RefactorProgressUpdaterImpl implements RefactorProgressUpdater {

  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(RefactorProgressUpdaterImpl.class);

  /** 
   * The list of files that must be refactored
   */
  @NonNull
  private List<URL> listofFilesToRefactor;

  /**
   * Element used for getting the response from the AI
   */
  private AICompletionDetailsProvider aiCompletionProvider = null;

  /**
   * The prompt entered by the user when selecting the option AI Based Refactoring
   */
  private Optional<String> userPromptDescriptionFromDialog;

  /**
   * The index of the file currently being processed in the List of files chosen 
   * by the user for refactoring
   */
  private int currentIndexOfFileToRefactor = 0;

  /**
   * The list of all refactored files
   */
  private List<RefactoredContent> filesRefactored;

  /**
   * The action
   */
  private AIActionDetails actionToExecute;

  /**
   * If this flag is true the process has been stopped
   */
  private boolean stopped = false; 

  /**
   * 
   * @param actionToExecute The action to execute.
   * @param customPromptToExecute The prompt as introduced by the user via a dialog.
   * @param filesToRefactor The list of files that must be refactored
   * @param aiCompletionProvider Provider used for getting the response from the AI.
   */
  public RefactorProgressUpdaterImpl(
      AIActionDetails actionToExecute, 
      Optional<String> customPromptToExecute, 
      List<URL> filesToRefactor, 
      AICompletionDetailsProvider aiCompletionProvider) {
    // Starts empty. A file is appended only when its processing ended without a stop and with a
    // non-null result.
    filesRefactored = new ArrayList<>();
    this.actionToExecute = actionToExecute;
    this.userPromptDescriptionFromDialog = customPromptToExecute;
    this.aiCompletionProvider = aiCompletionProvider;
    this.listofFilesToRefactor = filesToRefactor;
  }

  /**
   * Stops the current process.
   */
  @Override
  public void cancel() {
    // This only sets a flag. A file whose request is already running still finishes, but
    // processFile drops its result, and hasNextFile reports false from then on.
    this.stopped = true;
  }

  /**
   * The index also counts processed files. processFile raises it once per call whether the file
   * was refactored, ignored or failed with a non-blocker error.
   */
  @Override
  public int getCurrentNumberOfProcessedFiles() {
    return this.currentIndexOfFileToRefactor;
  }

  @Override
  public int getNumberOfFilesToProcess() {
    return this.listofFilesToRefactor.size();
  }

  /**
   * Process the next file in the list of files chosen for refactoring. 
   * 
   * @throws CannotComputeCompletionDetailsException If the refactoring cannot be made
   */
  @Override
  public void processFile() throws CannotComputeCompletionDetailsException {
    // Thrown before the index moves, so the same file stays current.
    if (actionToExecute == null) {
      throw new CannotComputeCompletionDetailsException("The AI refactoring action is unavailable.");
    }

    // Take the first file from the remaining list.
    URL fileToRefactor = null;
    try {
      // Precondition: hasNextFile() is true, otherwise get throws IndexOutOfBoundsException. The
      // corrected URL is used for reading and reporting, while the stored RefactoredContent keeps
      // the URL exactly as listed.
      fileToRefactor = URLUtil.correct(listofFilesToRefactor.get(currentIndexOfFileToRefactor));
      if (log.isDebugEnabled()) {
        // User info is stripped from the URL so credentials embedded in it stay out of the log.
        log.debug("Start AI refactoring for: " + URLUtil.clearUserInfo(fileToRefactor.toExternalForm()));
      }

      // Ignored files are reported as info and never sent to the AI, yet they still count as
      // processed.
      if (isFileIgnoredByAIIgnore(fileToRefactor)) {
        logToResultsPanel(
            fileToRefactor, 
            Translator.getInstance().getTranslation("File_ignored_based_on_ai_ignore_settings"), 
            DocumentPositionedInfo.SEVERITY_INFO);
      } else {
        Reader contentReader =
            PluginWorkspaceProvider.getPluginWorkspace().getUtilAccess().createReader(fileToRefactor, null);
        // The original text is kept so each RefactoredContent holds both the before and the after
        // versions.
        String initialContent = IOUtil.read(contentReader).toString();

        String result = processContent(initialContent, fileToRefactor);
        // A null result means processContent already reported the problem. A stop that arrived
        // while the request ran also discards the result.
        if (!stopped && result != null) {
          // Add to the list of files that have been refactored.
          getRefactoredFiles().add(new RefactoredContent(
              listofFilesToRefactor.get(currentIndexOfFileToRefactor), initialContent, result));
        }
      }
    } catch (CannotComputeCompletionDetailsException | StoppedByUserException | IOException e) {
      // fileToRefactor is still null if the failure came before the URL was corrected, and the
      // message is then logged without a system ID. Non-blocker errors fall through, so the index
      // advances and the next call moves on.
      logToResultsPanel(fileToRefactor, e.getMessage(), DocumentPositionedInfo.SEVERITY_ERROR);
      //If the error is a blocker one, the processing of other files will be stopped by throwing the exception
      if ((e instanceof CannotComputeCompletionDetailsException) && PositronServiceUtil.isBlockerCompletionException((CannotComputeCompletionDetailsException) e)) {
        // Rethrown before the increment, so the file that caused a blocker error remains the
        // current one.
        throw (CannotComputeCompletionDetailsException) e;
      }
    }

    currentIndexOfFileToRefactor ++;
  }

  /**
   * Adds the message as a problem under the "Refactor_Title" results tab. The file is attached
   * only when its URL is known.
   */
  private void logToResultsPanel(URL fileToRefactor, String message, int severity) {
    DocumentPositionedInfo documentPositionedInfo = new DocumentPositionedInfo(severity, message);
    if (fileToRefactor != null) {
      documentPositionedInfo.setSystemID(fileToRefactor.toExternalForm());
    }
    PluginWorkspaceProvider.getPluginWorkspace()
      .getResultsManager()
      .addResult(Translator.getInstance().getTranslation("Refactor_Title"),
                 documentPositionedInfo,
                 ResultsManager.ResultType.PROBLEM,
                 false,
                 false);
  }
  
  /**
   * Checks whether the file should be ignored according to .aiignore configuration
   * @param fileToRefactor URL of file to check if it should be ignored
   * @return true if is ignored
   */
  private boolean isFileIgnoredByAIIgnore(URL fileToRefactor) {
    // When no checker is available, no file is treated as ignored.
    AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();
    if (aiIgnoreChecker != null) {
      return aiIgnoreChecker.isIgnoredFromAiIgnoreFile(fileToRefactor);
    }
    return false;
  }

  /**
   * Sends the whole file as one user message. Returns the text to store as refactored content, or
   * null after reporting a local failure. Completion and stop exceptions propagate to processFile.
   */
  @VisibleForTesting
  /*package*/ String processContent(String content, URL file) throws IOException, CannotComputeCompletionDetailsException, StoppedByUserException {
    String result = null;
    List<Message> aiMessages= new ArrayList<>();

    aiMessages.add(
        new Message(RoleType.USER, new MessageTextContent(content)));
    // Create a new editor component provider instance
    EditorComponentProvider editorProvider = null;
    try {
      StandalonePluginWorkspace pluginWorkspace = (StandalonePluginWorkspace) PluginWorkspaceProvider.getPluginWorkspace();
      // The file is loaded into a separate Author editor component so action parameters and
      // insertions work on a real document.
      editorProvider =
          pluginWorkspace.createEditorComponentProvider(
              new String[] {"Author"}, "Author");

      DefaultContentInserterForAuthorPage contentInserter = null;
      // If no provider was created, contentInserter stays null and is passed to ParamsExpander as
      // null.
      if (editorProvider != null) {
        editorProvider.load(file, null);
        log.debug("File loaded in internal editor for refactoring.");

        WSAuthorEditorPage page = (WSAuthorEditorPage) editorProvider.getWSEditorAccess().getCurrentPage();
        contentInserter =
            new DefaultContentInserterForAuthorPage(
                page.getDocumentController(),
                page,
                message ->  page.getAuthorAccess().getWorkspaceAccess().showErrorMessage(message),
                null) {
              // Preview hooks do nothing and return false. Changes reach the document only through
              // applyChangesToDocument.
              @Override
              public boolean previewReplaceSelectionWithSuggestion(String suggestion, boolean interpretingCompletionAsMarkup,
                  int startOffset, int endOffset) {
                return false;
              }

              @Override
              public boolean previewInsert(int startOffset, int endOffset, String suggestion, List<InsertMode> insertModes, boolean asMarkup,
                  boolean deleteSelection) {
                return false;
              }
            };
      }

      // The custom-prompt pseudo action is recognised by this id alone.
      boolean isPseudoActionForCustomPrompt = "ai-based-refactoring".equals(actionToExecute.getId());
      // Replace the params that are found in the action with their value (ex: selection)
      Map<String, String> actionExpandParams = ParamsExpander.expandParams(actionToExecute.getId(), actionToExecute.getExpandParams(), contentInserter);
      // If action is a pseudo action for custom prompt, we add the prompt as a parameter to our request for computing completion
      if (isPseudoActionForCustomPrompt) {
        // Precondition: for the pseudo action the Optional must hold the dialog prompt, otherwise
        // get() throws NoSuchElementException.
        actionExpandParams.put("aiInstruction", userPromptDescriptionFromDialog.get());
      }

      AICompletionResponse aiResponse = aiCompletionProvider.executeAction(actionToExecute, aiMessages, actionExpandParams);

      if(log.isDebugEnabled()) {
        log.debug("Content returned by AI: " + (aiResponse.getResponseContent() != null ? aiResponse.getResponseContent().length() : "null"));
      }
      result = TextUtils.extractInsertionContentFromResponse(aiResponse.getResponseContent());
      if(log.isDebugEnabled()) {
        log.debug("Processed content before inserting it in internal editor: " + (result != null ? result.length() : "null"));
      }

      // For the pseudo action or REPLACE_SELECTION, the extracted response is the whole new
      // content. For other types it is inserted into the loaded document, and the full document
      // text is returned instead. This path needs a non-null editorProvider.
      if (!isPseudoActionForCustomPrompt && actionToExecute.getComputedType() != ActionType.REPLACE_SELECTION) {
        result = getEntireContentsWithInsertedSuggestion(result, editorProvider, contentInserter);
      }

      if(log.isDebugEnabled()) {
        log.debug("Completion integrated in internal editor: " + (result != null ? result.length() : "null"));
      }
    } catch (IOException | InvalidMessageException | BadLocationException | AuthorComponentException e) {
      // These failures are reported and turned into a null result, so the file is skipped without
      // stopping the batch.
      log.debug(e.getMessage(), e);
      PluginWorkspaceProvider.getPluginWorkspace().getResultsManager().addResult(
          Translator.getInstance().getTranslation("Refactor_Title"), new DocumentPositionedInfo(0, e.toString()), ResultsManager.ResultType.PROBLEM, false,
          false);
      return null;
    } finally {
      if (editorProvider != null) {
        // Disposed in finally so the component is released on success, on reported failures and on
        // propagating exceptions alike.
        AuthorComponentFactory.getInstance().disposeEditorComponentProvider(editorProvider);
      }
    }
    return result;
  }

  /**
   * Applies the AI output to the loaded document through the action's interactor and returns the
   * resulting full text.
   */
  private String getEntireContentsWithInsertedSuggestion(String resultFromServer,
      EditorComponentProvider editorProvider, DefaultContentInserterForAuthorPage contentInserter)
          throws BadLocationException, IOException {
    WSAuthorEditorPage page = (WSAuthorEditorPage) editorProvider.getWSEditorAccess().getCurrentPage();
    BaseActionInteractor interactor = ActionInteractorFactory.createActionInteractor(actionToExecute);
    log.debug("Use the following action interactor: " + interactor.getClass());
    interactor.setCompletionInserter(contentInserter);
    // The range 0 to the end offset of the document node covers the whole document.
    interactor.setAiInitialSuggestion(
        resultFromServer,
        0,
        page.getDocumentController().getAuthorDocumentNode().getEndOffset());

    // Only DefaultActionInteractor takes a prefix extractor.
    if (interactor instanceof DefaultActionInteractor) {
      DefaultActionInteractor defaultInteractor = (DefaultActionInteractor) interactor;
      defaultInteractor.setDocumentExtractor(new OpenAIPrefixExtractorForAuthorPage(page.getDocumentController(), page));
    }
    interactor.applyChangesToDocument(resultFromServer);
    // Reads the document after the interactor changed it.
    return getContentResultFromDocument(editorProvider);
  }

  private static String getContentResultFromDocument(EditorComponentProvider editorCompProvider) throws IOException {
    Reader contentReaderOverResult = editorCompProvider.getWSEditorAccess().createContentReader();
    return IOUtil.read(contentReaderOverResult).toString();
  }


  @Override
  public boolean hasNextFile() {
    // A stop ends the iteration even when files remain.
    return ! stopped && currentIndexOfFileToRefactor < listofFilesToRefactor.size();
  }

  /**
   * @return The list of all files that have been refactored
   */
  public List<RefactoredContent> getRefactoredFiles() {
    return filesRefactored;
  }

  /**
   * @return the file that is being processed (is next in the list of files chosen by the user for refactoring)
   */
  @Override
  public URL getCurrentFileThatIsBeingProcessed() {
    // Null once all files are done or after a stop.
    return hasNextFile() ? listofFilesToRefactor.get(currentIndexOfFileToRefactor) : null; 
  }

}
