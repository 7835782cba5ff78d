package com.valtevik.positron.core.positron.actions;

import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.Completion;
import com.valtevik.positron.core.CompletionDetailsProvider;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.ContextInfo;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.OperationProgressPresenter;
import com.valtevik.positron.plugin.PrefixExtractor;
import com.valtevik.positron.plugin.ReadOnlyController;
import com.valtevik.positron.plugin.chat.ChatInteractor;
import com.valtevik.positron.plugin.ui.progress.ProgressTracker;
import com.valtevik.positron.plugin.util.PositronSystemPropertiesUtil;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionParam;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.RoleType;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.basic.util.concurrent.SemaphoreTimeoutException;
import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * Basic implementation of an OpenAI action.
 */
public abstract class OpenAIActionBase extends AbstractAction implements ActionInteractor {
  /**
   * The logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(OpenAIActionBase.class.getName());

  /**
   * The action details.
   */
  protected AIActionDetails details;
  /**
   * Called to compute the AI completion.
   */
  private CompletionDetailsProvider completionDetailsProvider;
  /**
   * The prefix extractor.
   */
  protected PrefixExtractor prefixExtractor;


  /**
   * The Positron's message presenter.
   */
  protected MessagePresenter messagePresenter;

  /**
   * Inserter.
   */
  protected ContentInserter completionInserter;

  /**
   * Tracks the progress of the action computation.
   */
  private final ProgressTracker progressTracker;

  /**
   * Prevent the use of multiple AI actions.
   */
  private OperationSemaphoreHandler operationSemaphoreHandler;
  /**
   * The selected text or the text up to the cursor position.
   */
  protected String initialText = "";
  /**
   * <code>true</code> if the context of the selection ends with whitespace.
   */
  protected boolean isSelectionEndingWithSpace;
  /**
   * The context (prompt) to be sent to OpenAI.
   */
  protected ArrayList<Message> requestMessages;
  /**
   * The suggestion returned by the LLM.
   */
  protected String initialSuggestion;
  /**
   * The start offset to be replaced by the suggestion if accepted in the editor.
   */
  protected Position startOffset;
  /**
   * The end offset to be replaced by the suggestion if accepted in the editor.
   */
  protected Position endOffset;
  /**
   * Interactor with the AI Assistant chat.
   */
  private ChatInteractor chatInteractor;

  /**
   * The resource bundle of PluginExtension, taken from PluginWorkspace instance.
   */
  protected PluginResourceBundle resourceBundle;

  /**
   * Constructor.
   * 
   * @param details                  Ai action details.
   * @param completionProvider       For getting the suggestion.
   * @param messagePresenter         Where to send messages to the user.
   * @param chatInteractor           Interacts AI Assistat chat.
   */
  public OpenAIActionBase(AIActionDetails details, CompletionDetailsProvider completionProvider, MessagePresenter messagePresenter,
      ChatInteractor chatInteractor, OperationSemaphoreHandler operationSemaphoreHandler,
      OperationProgressPresenter statusPanel, PluginResourceBundle resourceBundle) {
    this.details = details;
    this.completionDetailsProvider = completionProvider;
    this.messagePresenter = messagePresenter;
    this.chatInteractor = chatInteractor;
    this.resourceBundle = resourceBundle;
    this.operationSemaphoreHandler = Objects.requireNonNull(operationSemaphoreHandler);
    putValue(Action.NAME, details.getTitle());
    putValue(Action.SHORT_DESCRIPTION, details.getDescription());

    // Cancelling reports to the status bar and the chat before the tracker's own cancel logic
    // runs. treatException and setCompletionImplementation also take this path.
    progressTracker = new ProgressTracker(statusPanel) {
      @Override
      public void cancelProgress() {
        notifyActionCancelled();
        
        notifyChatAboutAbortedAction(OpenAIActionBase.this.resourceBundle.getMessage("Action_cancelled"));

        super.cancelProgress();
      }
    };
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    logger.debug("Action {}", this);
    try {
      // Only one AI action may run at a time, and the wait here is bounded. On timeout nothing was
      // acquired, so the catch below must not release. After a successful acquire, every path must
      // call semaphoreRelease exactly once: the error or cancel handling in performAction, or the
      // done task of the progress tracker.
      operationSemaphoreHandler.getOperationInProgressSemaphore().aquireWithTimeout(100);

      String currentStatus = getActionInProgressMessage();
      
      messagePresenter.updateMessageStatus(currentStatus);
      
      performAction(currentStatus);
    } catch (SemaphoreTimeoutException ex) {
      messagePresenter.updateMessageStatus(
          String.format("Unable to start action '%s' because another action is in progress.", details.getTitle()), true);
    }
  }

  /**
   * Perform an OpenAI Action.
   * 
   * @param currentStatus The current status message to be set in the status bar.
   */
  private void performAction(String currentStatus) {
    try {
      setPageReadOnly(currentStatus);
      
      // Get the selected text in the input field.
      ContextInfo contextInfo = getTextToProcess(completionInserter);
      String usableContent = contextInfo.getUsableContent();
      
      // Checked before trimming, since trim removes the trailing space. Only a plain space counts;
      // a trailing tab or newline leaves this false.
      isSelectionEndingWithSpace = usableContent.endsWith(" ");
      // The trimmed text is what goes to the model. It is reset to an empty string on every exit
      // path.
      initialText = usableContent.trim();
 
      requestMessages = new ArrayList<>();
      requestMessages.add(new Message(RoleType.USER, initialText));

      performActionOnThread(requestMessages, contextInfo.getStartOffset(), contextInfo.getEndOffset());
    } catch (CannotComputeCompletionDetailsException e) {
      logger.debug(e.getMessage(), e);
      handleContentGatheringException(e);
    } catch (RuntimeException e) {
      logger.error(e.getMessage(), e);
      handleContentGatheringException(e);
    } catch (OperationCancelledByUserException e) {
      // Raised when the user refuses to go on while the text is gathered. Like the error path,
      // this unlocks the page, releases the semaphore and resets the text, but it reports a cancel
      // rather than an error.
      setPageEditable();
      notifyActionCancelled();
      
      notifyChatAboutAbortedAction(e.getMessage()); 
      
      semaphoreRelease();

      initialText = "";
    }
  }
  
  /**
   * Handles the exceptions thrown while gathering the action content.
   * @param e exception
   */
  private void handleContentGatheringException(Exception e) {
    // The page is made editable and the semaphore released before anything is reported, so a
    // failure in the reporting calls cannot leave the editor locked.
    setPageEditable();
    
    semaphoreRelease();
    
    messagePresenter.updateMessageStatus(e.getMessage(), true);
    messagePresenter.updateMessageStatus(getActionCanceledMessage());
    messagePresenter.updateReport(e.getMessage(), MessagePresenter.UpdateReportSpeed.FAST);
    
    notifyChatAboutAbortedAction(e.getMessage());

    initialText = "";
  }

  /**
   * Perform an OpenAI Action on a thread.
   * @param requestMessages
   *          Messages to be sent to OpenAI.
   */
  private void performActionOnThread(List<Message> requestMessages, int startOffset, int endOffset) {
    messagePresenter.updateReport("\n\n"+ details.getShortDescription(),
        MessagePresenter.UpdateReportSpeed.INSTANT);
    // In dev mode with complex details, the request becomes the aggregated context of the expanded
    // params. Otherwise it is an unchanged copy.
    requestMessages = getActionRequestMessagesForDevMode(requestMessages);
    
    logger.debug("Request messages:\n {}", requestMessages);

    messagePresenter.updateReport(". . . . . . . . . . . . . . . . . . . . . . . ",
        MessagePresenter.UpdateReportSpeed.SLOW);
    
    // A one-element array so the background Runnable can hand its result to the done Runnable,
    // because a local captured by an anonymous class must be effectively final.
    Completion[] aiCompletion = new Completion[1]; // Will obtain here the LLM response.
    
    // Copied because the parameter is reassigned above and so cannot be captured by the anonymous
    // class.
    List<Message> finalRequestMessages = requestMessages;

    // Get action details asynchronously
    Runnable toRunInBackground = new Runnable() {
      @Override
      public void run() {
        // Runs in the background. A StoppedByUserException is swallowed, leaving aiCompletion[0]
        // null so the done step skips the suggestion.
        try {         
          // Get expanded params
          Map<String, String> expandedActionParams = getExpandedActionParams();
          
          // Start the chat notifying about the action performed
          chatInteractor.startChatForAction(details.getId(), 
              details.getShortDescription() + "\n" + details.getDescription(), expandedActionParams);

          // Set initial action messages to be presented in the chat
          chatInteractor.setInitialActionMessages(finalRequestMessages);
          
          aiCompletion[0] = completionDetailsProvider.executeAction(details.getId(), finalRequestMessages,
              expandedActionParams);
        }
        // Do nothing if we're stopped by the user
        catch (StoppedByUserException OperationCanceledByUserEx) {
        } catch (CannotComputeCompletionDetailsException e) {
          logger.debug(e.getMessage(), e);
          treatException(e);
        } catch (RuntimeException e) {
          logger.error(e.getMessage(), e);
          treatException(e);
        }
      }
      
      /**
       * Treats the exception that occurs in the executeAction method
       * @param e exception
       */
      private void treatException(Exception e) { 
        String errorMessage = e.getMessage();
        // Cancelling the tracker also reports the cancel to the status bar and the chat; the error
        // message is then shown on top of that.
        progressTracker.cancelProgress();
        messagePresenter.updateMessageStatus(errorMessage, true);
        notifyChatAboutAbortedAction(errorMessage);
        
      }
    };

    // Do this when the task is complete.
    Runnable toDoWhenTaskDone = new Runnable() {
      @Override
      public void run() {        
        // Make the page editable again.
        setPageEditable();

        // Nothing is shown or stored when the tracker was cancelled or no completion arrived. A
        // StoppedByUserException or a failure in the background step leaves the slot null.
        if (!progressTracker.isCanceled() && aiCompletion[0] != null) {
          // Display the suggestion
          logger.debug("The suggestion: {}", aiCompletion[0]);

          String content = aiCompletion[0].getContent();
          if (content != null && !content.isEmpty()) {
            content = preprocessContent(content);
            
            updateReport(messagePresenter, content);
            
            chatInteractor.showAIAssistantMessage(OpenAIActionBase.this, 
                new Message(RoleType.ASSISTANT, content));
            try {
              // The suggestion is only stored with its range here. Applying it is left to
              // modifyDocument or previewDocumentModifications.
              handleSuggestionInternal(content, startOffset, endOffset);
            } catch (BadLocationException e) {
              logger.error(e.getMessage(), e);
            }
          }

          messagePresenter.updateMessageStatus(getActionCompletedMessage());
        }

        // Clean helper fields.
        initialText = "";
        // Cleanup completed, so release the semaphore.
        semaphoreRelease();
      }
    };

    // Display 'working . . .' dots while we fill the message.
    progressTracker.startTracking(toRunInBackground, toDoWhenTaskDone);
  }
  
  /**
   * Preprocess the content before displaying it.
   * @param content The initial content.
   * @return The processed content.
   */
  protected String preprocessContent(String content) {
    return content;
  }

  /**
   * Handles expanded params in case a dev mode is used.
   */
  private List<Message> getActionRequestMessagesForDevMode(List<Message> requestMessages) {
    // check for context expanded params so we can display the entire text
    List<Message> devModeActionRequestMessages = new ArrayList<>(requestMessages);
    
    // for dev mode take into consideration any context expanded action params
    if (PositronSystemPropertiesUtil.isDevMode() && details instanceof AIActionComplexDetails) {
      // getExpandedActionParams is called again in the background step, so in dev mode params are
      // expanded twice.
      devModeActionRequestMessages = AIRequestUtil.getAggregatedContext(requestMessages, 
          (AIActionComplexDetails) details, getExpandedActionParams());

      messagePresenter.updateReport("\nPrompt:\n" + devModeActionRequestMessages,
          MessagePresenter.UpdateReportSpeed.INSTANT);
    }
    
    return devModeActionRequestMessages;
  }

  /**
   * @return Return any intermediary content collected from previous actions
   */
  protected Map<String, String> getExpandedActionParams() {
    // A new map is built on each call. An action with no expand params yields an empty map, never
    // null.
    Map<String, String> params = new HashMap<>();
    
    List<ActionParam> paramsToExpand = details.getExpandParams();
    if (paramsToExpand != null) {
      for (ActionParam actionParam : paramsToExpand) {
        ParamsExpander.expandParam(actionParam, params, completionInserter);
      }
    }
    
    return params;
  }

  
  /**
   * Update the AI Assistant to notify that the current action was stopped.
   */
  private void notifyChatAboutAbortedAction(String message) {
    chatInteractor.notifyActionStopped();
    
    chatInteractor.showAIAssistantMessageForNotSuccessfulAction(message);
  }
  
  /**
   * Handle a completion suggestion internally.
   * @param suggestion The suggestion as returned by the LLM.
   * @param startOffset The start offset of the content to be replaced.
   * @param endOffset The end offset of the content to be replaced
   * @throws BadLocationException Invalid offsets.
   */
  protected void handleSuggestionInternal(String suggestion, int startOffset, int endOffset)
      throws BadLocationException {
    this.initialSuggestion = suggestion;
    // Kept as Position rather than int so the range follows edits made elsewhere in the document
    // before the suggestion is applied. With no inserter both stay null.
    this.startOffset = completionInserter != null ? completionInserter.createPosition(startOffset) : null;
    this.endOffset = completionInserter != null ? completionInserter.createPosition(endOffset) : null;
  }

  /**
   * Make the page read only.
   * @param currentStatus The current status to be set once the page becomes editable again.
   */
  private void setPageReadOnly(String currentStatus) {
    // Only actions that change the page lock it. With no inserter or no read-only controller,
    // nothing happens.
    if(isOperationThatChangesThePageContent()) {    
      Optional.ofNullable(completionInserter)
      .map(ContentInserter::getReadOnlyController)
      .ifPresent(t -> t.setReadOnly(currentStatus));
    }
  }

  /**
   * Make the page editable.
   */
  private void setPageEditable() {
    if(isOperationThatChangesThePageContent()) {    
      Optional.ofNullable(completionInserter)
      .map(ContentInserter::getReadOnlyController)
      .ifPresent(ReadOnlyController::setEditable);
    }
  }

  /**
   * @return <code>true</code> if this action changes the page read-only status.
   */
  protected boolean isOperationThatChangesThePageContent() {
    return true;
  }

  /**
   * Present a cancelled message to the user.
   */
  private void notifyActionCancelled() {
    messagePresenter.updateMessageStatus(getActionCanceledMessage());
    messagePresenter.updateReport("Action cancelled by user.", MessagePresenter.UpdateReportSpeed.FAST);
  }
  
  /**
   * Operation cleanup logic,
   * such as the unlock of the in progress semaphore,
   * that must be executed in order to avoid the application locking.
   */
  private void semaphoreRelease() {
    operationSemaphoreHandler.getOperationInProgressSemaphore().release();
  }

  /**
   * Handle completion suggestion.
   * 
   * @param suggestion The suggestion.
   * @param completionInserter used to handle the current selection.
   * @param startOffeset the start offeset in the current document at which the current action should apply the change.
   * @param endOffset the end ofdefet in the current document at which the current action should apply the change.
   */
  protected abstract void handleSuggestion(String suggestion, ContentInserter completionInserter, int startOffeset, int endOffset);

  /**
   * Get the text to process.
   * 
   * @param completionInserter used to get the text to process.
   * @return The text to process.
   * @throws CannotComputeCompletionDetailsException Text computation issue.
   * @throws OperationCancelledByUserException The offer was refused by user.
   */
  protected ContextInfo getTextToProcess(ContentInserter completionInserter)
      throws CannotComputeCompletionDetailsException, OperationCancelledByUserException {
    ContextInfo contextInfo = null;
    if (completionInserter != null) {
      contextInfo = getTextToProcessInternal(completionInserter);
      
    // Reached only with an inserter. An empty context is refused before any request is made.
    if (contextInfo.isEmpty()) {
        throw new CannotComputeCompletionDetailsException(
            "There is no selection in the editor. Please select text before invoking the action.");
      }
          
    return contextInfo;
    }
    
    // Without an inserter the action always fails here.
    throw new CannotComputeCompletionDetailsException(
        "Action only available when a document is open. Please open a document to use this feature.");
  }
  /**
   * Get the text to process.
   * 
   * @param completionInserter used to get the text to process.
   * @return The text to process.
   * @throws CannotComputeCompletionDetailsException Text computation issue.
   */
  protected ContextInfo getTextToProcessInternal(ContentInserter completionInserter)
      throws CannotComputeCompletionDetailsException {
    return completionInserter.getCurrentContextInfo(details.shouldGetTextAsMarkup(), true);
  }

  /**
   * Updates the report in the AI Assistant.
   * 
   * @param messagePresenter  Used to present messages to the user.
   * @param messageToPresent  The message to be presented.
   */
  protected abstract void updateReport(MessagePresenter messagePresenter, String messageToPresent);
  /**
   * Inserts completion. As a consequence, the completions provider starts working
   * to provide the completion suggestions.
   * 
   * @param completionInserter The completion inserter.
   * @param prefixExtractor    The prefix extractor.
   */
  public void setCompletionImplementation(ContentInserter completionInserter, PrefixExtractor prefixExtractor) {
    // 1. Cancel any action in progress.
    if(progressTracker != null && progressTracker.isInProgress() && isOperationThatChangesThePageContent()) {
      // An action that changes the page is cancelled before the inserter is replaced below.
      // Otherwise unlocking the page and storing positions would act on the new inserter.
      progressTracker.cancelProgress();
    }
    
    // 2. Update implementations.
    this.completionInserter = completionInserter;
    this.prefixExtractor = prefixExtractor;
  }

  /**
   * The action details.
   * 
   * @return The action details.
   */
  public AIActionDetails getActionDetails() {
    return details;
  }

  /**
   * For TC.
   * 
   * @param prodiver The completion provider.
   */
  public void setCompletionDetailsProviderForTC(CompletionDetailsProvider prodiver) {
    completionDetailsProvider = prodiver;
  }

  /**
   * @return The progress tracker of this action.
   */
  public ProgressTracker getProgressTracker() {
    return progressTracker;
  }

  /**
   * @return <code>true</code> if the action changes the page .
   */
  @Override
  public boolean canModifyDocument() {
    // Always false in this class, since getActionChangeType returns null here. A subclass that
    // names a change type also needs a stored suggestion.
    return getActionChangeType() != null && initialSuggestion != null;
  }
  
  /**
   * @return <code>true</code> if the action modifications can be previewed in the Oxygen editor.
   */
  @Override
  public boolean canPreviewDocumentModifications() {
    return getActionChangeType() != null && completionInserter != null && completionInserter.allowsPreview();
  }

  /**
   * No-ops here. canModifyDocument and canPreviewDocumentModifications stay false unless a
   * subclass gives a change type.
   */
  @Override
  public void modifyDocument(String response) {}

  @Override
  public void previewDocumentModifications(String response) {}
  
  @Override
  public String getActionChangeType() {
    return null;
  }
  
  @Override
  public String getActionChangeDescription() {
    return resourceBundle.getMessage("Perform_action_tooltip");
  }
  
  @Override
  public String getPreviewChangeDescription() {
    return resourceBundle.getMessage("Preview_changes_tooltip");
  }
  
  
  /**
   * @return the message to be used when notifying that the action was canceled
   */
  protected String getActionCanceledMessage() {
    return details.getShortDescription() + " - cancelled.";
  }
  
  /**
   * @return the message to be used when notifying that the action is in progress
   */
  protected String getActionInProgressMessage() {
    return details.getShortDescription() + " - in progress.";
  }
  
  /**
   * @return the message to be used when notifying that the action why completed.
   */
  private String getActionCompletedMessage() {
    return details.getShortDescription() + " - completed.";
  }
}
