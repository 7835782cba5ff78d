package com.valtevik.positron.core.openai.actions;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.CompletionDetailsProvider;
import com.valtevik.positron.core.Suggestion;
import com.valtevik.positron.core.openai.json.Examples;
import com.valtevik.positron.core.openai.json.OpenAIActionDetails;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.ContextInfo;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.MessagePresenter.UpdateReportSpeed;
import com.valtevik.positron.plugin.OperationProgressPresenter;
import com.valtevik.positron.plugin.PrefixExtractor;
import com.valtevik.positron.plugin.ReadOnlyController;
import com.valtevik.positron.plugin.ui.progress.ProgressTracker;
import com.valtevik.positron.plugin.util.Icons;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.basic.util.concurrent.SemaphoreTimeoutException;

/**
 * Base class of the classes that implements the OpenAI actions.
 * <p>
 */
public abstract class OpenAIActionBase extends AbstractAction {

  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(OpenAIActionBase.class.getName());

  /**
   * Action details.
   */
  protected OpenAIActionDetails details;
  
  /**
   * OpenAI completion implementation.
   */
  private CompletionDetailsProvider completionDetailsProvider;

  /**
   * Extracts the prompt text from the editor.
   */
  protected PrefixExtractor prefixExtractor;

  /**
   * Present the progress, suggestions or errors.
   */
  private MessagePresenter messagePresenter;

  /**
   * Insert the completions into editor.
   */
  protected ContentInserter completionInserter;

  /**
   * Tracks the action progress. Will run a runnable task on another thread. Can cancel the action.
   */
  private final ProgressTracker progressTracker;

  /**
   * Controls that only one action can be run at a time.
   */
  private OperationSemaphoreHandler operationSemaphoreHandler;

 /**
  * The text. Covered by the prompt.
  */
 protected String initialText = "";


  /**
   * Constructor.
   * 
   * @param details 					            Action details.
   * @param completionProvider          OpenAI completion provided.
   * @param messagePresenter 		        Used for informing the user about the progress or errors.
   * @param operationSemaphoreHandler	  Controls that only one action can be performed at a time.
   */
  public OpenAIActionBase(OpenAIActionDetails details, CompletionDetailsProvider completionProvider, 
      MessagePresenter messagePresenter, OperationSemaphoreHandler operationSemaphoreHandler,
      OperationProgressPresenter statusPanel) {
    this.details = details;
    this.completionDetailsProvider = completionProvider;
    this.messagePresenter = messagePresenter;
    // Only the semaphore handler is checked for null here, because every run acquires and releases
    // its permit; the other collaborators are stored as given.
    this.operationSemaphoreHandler = Objects.requireNonNull(operationSemaphoreHandler);
    
    // UI specifics
    putValue(Action.NAME, details.getTitle());
    putValue(Action.SHORT_DESCRIPTION, details.getDescription());
    if (details.getIcon() != null) {
      putValue(Action.SMALL_ICON, Icons.loadIcon(details.getIcon()));
    }
    
    // The tracker is subclassed so that every cancellation first tells the user the action was
    // cancelled and then runs the tracker's own cancellation.
    progressTracker = new ProgressTracker(statusPanel) {
      @Override
      public void cancelProgress() {
        notifyActionCancelled();
        super.cancelProgress();
      }
    };
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    logger.debug("Action {}", this);

    try {
      // Waits a bounded time for the single permit shared by all actions. If another action holds
      // it, a SemaphoreTimeoutException jumps to the outer catch, nothing below runs, and no
      // release is owed.
      operationSemaphoreHandler.getOperationInProgressSemaphore().aquireWithTimeout(100);

      final String currentStatus = details.getShortDescription() + " - in progress.";
      messagePresenter.updateMessageStatus(currentStatus);
      messagePresenter.updateReport("\n" + details.getShortDescription(), UpdateReportSpeed.INSTANT);
      messagePresenter.updateReport(". . . . . . . . . . . . . . . . . . . . . . . ", UpdateReportSpeed.SLOW);

      // The inserter is copied into a local because setCompletionImplementation can replace the
      // field while the request runs on the worker thread. The result still goes to, and unlocks,
      // the page the action started on.
      final ContentInserter fixedInserter = completionInserter;
      try {
        // The page is locked before its text is read. From here on, each catch block and the
        // completion callback make it editable again.
        setPageReadOnly(currentStatus, fixedInserter);

        // Compute text to send to OpenAI and bounds of modifiable area
        ContextInfo contextInfo = getTextToProcess(fixedInserter);
        // The offsets are captured now and handed to handleSuggestion only when the request
        // completes.
        int startOffeset = contextInfo.getStartOffeset();
        int endOffset = contextInfo.getEndOffset();
        // The trimmed text is kept in a field until the run ends. Every exit path resets it to an
        // empty string.
        initialText = contextInfo.getUsableContent().trim();

        // Get additional text parts to sent for context.
        String textToProcess = getAggregatedPrefix(initialText, fixedInserter);
        logger.debug("Aggregated prefix:\n {}", textToProcess);

        // Will send textToProcess to obtain the suggestion.
        final List<Suggestion> suggestions = new ArrayList<>();
        final String finalTextToProcess = textToProcess;
        // Runs on the tracker's thread. Results come back through the shared list, since a
        // Runnable returns nothing.
        Runnable targetTask = new Runnable() {
          @Override
          public void run() {
              // Get the suggestion.
              try {
                suggestions.addAll(completionDetailsProvider.getSuggestions(finalTextToProcess,
                    OpenAIActionBase.this.details.getParameters(), OpenAIActionBase.this.details.isInsertingFragmentForLeftSuggestion()));
              } catch (StoppedByUserException ex) {
                // Nothing - the operation is already stopped.
              } catch (CannotComputeCompletionDetailsException | RuntimeException ex) {
                // Cancelling the tracker makes the completion callback skip the suggestion.
                // Through the overridden cancelProgress, it also reports "cancelled" before the
                // error status is shown.
                logger.debug(ex.getMessage(), ex);
                progressTracker.cancelProgress();
                messagePresenter.updateMessageStatus(ex.getMessage(), true);
              }
          }
        };
        // The completion callback makes the page editable, applies the suggestion unless
        // cancelled, clears initialText and returns the permit.
        progressTracker.startTracking(targetTask, new Runnable() {
          @Override
          public void run() {
            // When interaction with the OpenAi API ends.
            setPageEditable(fixedInserter);
            // Only the first suggestion is used; any others are ignored.
            if (!progressTracker.isCanceled() && !suggestions.isEmpty()) {
              Suggestion suggestion = suggestions.get(0);
              logger.debug("The suggestion: {}", suggestion);

              if (suggestion.getTokenList() != null && !suggestion.getTokenList().isEmpty()) {
                // Tokens are joined with single spaces, e.g. ["Hello", "world"] becomes "Hello
                // world".
                String s = String.join(" ", suggestion.getTokenList());
                updateReport(messagePresenter, s);

                // Process the suggestion.
                handleSuggestion(s, fixedInserter, startOffeset, endOffset);
              }

              messagePresenter.updateMessageStatus(details.getShortDescription() + " - completed.");
            }
            
            // These cleanup steps run whether or not the run was cancelled, so each tracked run
            // returns its permit.
            initialText = "";
            
            semaphoreRelease();
          }
        });
      } catch (CannotComputeCompletionDetailsException | RuntimeException ex) {
    	  // Failures while preparing the request land here. This block does the cleanup the
    	  // completion callback would otherwise do, and also shows the error.
    	  setPageEditable(fixedInserter);
        semaphoreRelease();
        messagePresenter.updateMessageStatus(ex.getMessage(), true);
        messagePresenter.updateMessageStatus(details.getShortDescription() + " - cancelled.");
        messagePresenter.updateReport(ex.getMessage(), UpdateReportSpeed.FAST);
        
        initialText = "";
      } catch (OperationCancelledByUserException ex) {
    	// The user declined to supply input, so the page is unlocked and the permit returned
    	// without an error message.
    	setPageEditable(fixedInserter);
        notifyActionCancelled();
        semaphoreRelease();
        
        initialText = "";
      }
    } catch (SemaphoreTimeoutException ex) {
      // Another action is still running.
      messagePresenter.updateMessageStatus(
          String.format("Unable to start action '%s' because another action is in progress.", details.getTitle()), true);
    }

  }

  /**
   * Mark the edited page as read only.
   * 
   * @param currentStatus Message.
   * @param fixedInserter Inserter.
   */
  private void setPageReadOnly(final String currentStatus, final ContentInserter fixedInserter) {
    // Report and new-document actions leave the current page unchanged, so it stays editable while
    // they run.
    if (isOperationTahtChangesThePageContent()) {
      // A null inserter means no open editor, so there is nothing to lock.
      Optional.ofNullable(fixedInserter).map(ContentInserter::getReadOnlyController)
          .ifPresent(c -> c.setReadOnly(currentStatus));
    }
  }

  /**
   * Mark the edited page as editable.
   * @param fixedInserter Inserter.
   */
  private void setPageEditable(final ContentInserter fixedInserter) { 
    if (isOperationTahtChangesThePageContent()) {
      Optional.ofNullable(fixedInserter).map(ContentInserter::getReadOnlyController)
          .ifPresent(ReadOnlyController::setEditable);
    }
  }
  
  /**
   * @return <code>true</code> if the operation, if completed, will change the page content.
   */
  private boolean isOperationTahtChangesThePageContent() {
    // An action changes the page only if it neither presents a report nor creates a new document.
    return !(details.shouldPresentReport() || 
        details.shouldCreateNewDocument());
  }

  /**
   * Present to the user the action was cancelled.
   */
  private void notifyActionCancelled() {
    messagePresenter.updateMessageStatus(details.getShortDescription() + " - cancelled.");
    messagePresenter.updateReport("Action cancelled by user.", UpdateReportSpeed.FAST);
  }

  /**
   * Unblocks starting a new action.
   */
  private void semaphoreRelease() {
    operationSemaphoreHandler.getOperationInProgressSemaphore().release();
  }

  /**
   * Implements how to present the suggestion to the user.
   * 
   * @param completionInserter Completion inserted used in this pipe.
   * @param suggestion Suggestions computed.
   * @param startOffeset Start offset of the initial text.
   * @param endOffset  End offset of the initial text.
   */
  protected abstract void handleSuggestion(String suggestion, ContentInserter completionInserter, int startOffeset, int endOffset);

  /**
   * Compute the text to send to OpenAI.
   * 
   * @param completionInserter In the used completion inserter.
   * @return Range info with transformed xml to text and positions of the initial text.
   * @throws OperationCancelledByUserException
   * @throws CannotComputeCompletionDetailsException
   */
  protected ContextInfo getTextToProcess(ContentInserter completionInserter)
      throws CannotComputeCompletionDetailsException, OperationCancelledByUserException {
    ContextInfo contextInfo = null;
    if (completionInserter != null) {
      contextInfo = getTextToProcessInternal(completionInserter);
      if (contextInfo.isEmpty()) {
        // Rejects an empty context before any request is made. The caller's catch unlocks the page
        // and returns the permit.
        throw new CannotComputeCompletionDetailsException(
            "There is no selection in the editor. Please select text before invoking the action.");
      } else {
        return contextInfo;
      }
    } else {
      // A null inserter means no document is open.
      throw new CannotComputeCompletionDetailsException(
          "Action only available when a document is open. Please open a document to use this feature.");
    }
  }

  
  /**
   * Gets the text to send to AI for computing the suggestion.
   * 
   * @param completionInserter In the used completion inserter.
   * @return Range info with position and transformed xml into text.
   * @throws CannotComputeCompletionDetailsException
   */
  protected ContextInfo getTextToProcessInternal(ContentInserter completionInserter) throws CannotComputeCompletionDetailsException {
    // The shouldGetTextAsMarkup flag decides whether markup is kept or the XML is turned into
    // plain text.
    return completionInserter.getCurrentContextInfo(details.shouldGetTextAsMarkup());
  }
  
  /**
   * Updates the report.
   * @param messagePresenter Used to print operation progress and other messages into the report.
   * @param report Report message.
   */
  protected abstract void updateReport(MessagePresenter messagePresenter, String report);

  /**
   * Prefixes the currently selected text with context/instructions before calling OpenAI.
   * 
   * @param currentSelectedText Selectedtext in the editor.
   * @param completionInserter Completion inserter in the used pipe.
   * @return The prefix.
   */
  protected String getAggregatedPrefix(String currentSelectedText, ContentInserter completionInserter) {
    // The prompt is laid out as: context, then each example as prompt + promptEnd + completion,
    // then selection + promptEnd. Nothing separates the parts except promptEnd. For example,
    // context "C", example ("Q", "A"), promptEnd "->" and selection "S" give "CQ->AS->".
    StringBuilder sb = new StringBuilder();

    if (details.getContext() != null) {
      String context = details.getContext();
      // With no inserter, both editor values are null, so the content-type placeholder stays in
      // the context unexpanded.
      sb.append(
          OpenAIActionsUtil.expandCustomEditorVariables(
              context,
              Optional.ofNullable(completionInserter)
                .map(ContentInserter::getDocumentType).orElse(null),
              Optional.ofNullable(completionInserter)
                .map(ContentInserter::getContentType).orElse(null)));
    }

    List<Examples> examples = details.getExamples();
    
    if (examples != null) {
      for (Examples ex : examples) {
        sb.append(ex.getPrompt().trim());
        if (details.getPromptEnd() != null) {
          sb.append(details.getPromptEnd());
        }
        sb.append(ex.getCompletion().trim());
      }
    }

    sb.append(currentSelectedText);

    if (details.getPromptEnd() != null) {
      sb.append(details.getPromptEnd());
    }
    return sb.toString();
  }

  /**
   * Sets the implementation of interact with the user.
   * 
   * @param completionInserter Inserts the suggestions into the editor.
   * @param prefixExtractor Extracts the prompt text from the editor.
   */
  public void setCompletionImplementation(ContentInserter completionInserter, PrefixExtractor prefixExtractor) {
    // Switching to another editor cancels a running page-changing action, so it never writes into
    // a page that is no longer current. Report and new-document actions keep running.
    if (progressTracker != null && progressTracker.isInProgress() && isOperationTahtChangesThePageContent()) {
      // Allow only one operation on a page on each pipe.
      progressTracker.cancelProgress();
    }
    this.completionInserter  = completionInserter;
    this.prefixExtractor = prefixExtractor;
  }


  /**
   * @return Action details.
   */
  public OpenAIActionDetails getActionDetails() {
    return details;
  }

  /**
   * Used by testing code.
   */
  public void setCompletionDetailsProviderForTC(CompletionDetailsProvider prodiver) {
    completionDetailsProvider = prodiver;
  }
  
  /**
   * @return Tracks the action progress. Runs a runnable task on another thread. Cancels the action.
   */
  public ProgressTracker getProgressTracker() {
    return progressTracker;
  }
}
