package com.valtevik.positron.core.actions.types;

import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.AICompletionStreamResponse;
import com.valtevik.positron.core.ActionInterruptedByEditorDeselectionException;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.OperationCancelledByUserException;
import com.valtevik.positron.core.actions.OperationSemaphoreHandler;
import com.valtevik.positron.core.actions.ParamsExpander;
import com.valtevik.positron.core.actions.PositronActionConfigurationResult;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.api.CompletionResponseUtil;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.chat.ProgressActionInteractor;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.interactions.ContextInfo;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.interactions.IUserInputProvider;
import com.valtevik.positron.core.interactions.ReadOnlyController;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.progress.OperationProgressPresenter;
import com.valtevik.positron.core.progress.ProgressTracker;
import com.valtevik.positron.core.responses.handler.ResponseParser;
import com.valtevik.positron.core.service.PositronServiceUtil;
import com.valtevik.positron.core.tools.ChatToolsExecutorListener;
import com.valtevik.positron.core.tools.ToolsExecutionCapability;
import com.valtevik.positron.core.tools.ToolsSessionManager;
import com.valtevik.positron.core.util.ContextExtractorUtil;
import com.valtevik.positron.core.util.StanaloneHrefInfoProvider;
import com.valtevik.positron.core.util.StandaloneAuthorDocumentModelCreatorImpl;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.core.util.attach.ImageAttachmentsFilter;
import com.valtevik.positron.core.util.attach.ImageAttachmentsFilterImpl;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionParam;
import com.valtevik.positron.utilities.json.ActionType;
import com.valtevik.positron.utilities.json.Parameters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.basic.util.concurrent.SemaphoreTimeoutException;

/**
 * Single AI action.
 */
public class PositronAIActionBase extends AbstractAction implements Cloneable {

	/**
	 * Logger for logging.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PositronAIActionBase.class.getName());

	protected static final Translator TRANSLATOR = Translator.getInstance();

	private final ImageAttachmentsFilter extensionFilter = new ImageAttachmentsFilterImpl();

	/**
	 * The action interactor.
	 */
	protected BaseActionInteractor actionInteractor;

	/**
	 * The action details.
	 */
	protected AIActionDetails details;

	/**
	 * Completion details's provider.
	 */
	protected AICompletionDetailsProvider completionDetailsProvider;

	/**
	 * The interactor.
	 */
	protected DocumentContentInteractor prefixExtractor;

	/**
	 * The messages pane.
	 */
	protected MessagePresenter messagePresenter;

	/**
	 * The completion inserter.
	 */
	protected ContentInserter completionInserter;

	/**
	 * The progress tracker.
	 */
	private final ProgressTracker progressTracker;

	/**
	 * The semaphore encapsulation for concurrency tracking
	 */
	protected OperationSemaphoreHandler operationSemaphoreHandler;

	/**
	 * Initial selected text.
	 */
	protected String initialText = "";
	
	/**
	 * <code>true</code> if text selection ends with white space.
	 */
	protected boolean isSelectionEndingWithSpace;

	/**
	 * The messages.
	 */
	protected List<Message> requestMessages;

	/**
	 * The chat interactor.
	 */
	protected ChatInteractor chatInteractor;

	/**
	 * Provide user input.
	 */
	protected IUserInputProvider userInputProvider;

	/**
	 * Allows clients to customize the action preference or cancel the action.
	 */
	protected PositronAIActionCustomizer actionCustomizer;

	/**
	 * Status panel used for cancelling the request by clicking on the "stop" icon.
	 */
	protected OperationProgressPresenter statusPanel;

	/**
	 * Pre action listener.
	 */
	private PreActionListener preActionListener;
	
	/**
	 * True if the action should be performed silently.
	 */
	private boolean directlyPerformAction;
	
	/**
	 * Set when the editor binding changes while a non-direct action is in progress. The done
	 * runnable then passes null instead of the action interactor to the stream result handling,
	 * and clears the flag.
	 */
	private boolean editingBindingChanged;

	/**
	 * Constructor with a description to set for tooltip.
	 * 
	 * @param actionInteractor           The action interactor.
	 * @param completionProvider         Completion provider.
	 * @param messagePresenter           Message Presenter.
	 * @param chatInteractor             Chat interactor.
	 * @param semaphoreHandler           The semaphore encapsulation to get access to when acquiring the clearance to execute the operation
	 * @param statusPanel                The status panel for cancelling the content gathering/process.
	 */
	public PositronAIActionBase(BaseActionInteractor actionInteractor, AICompletionDetailsProvider completionProvider,
			MessagePresenter messagePresenter, ChatInteractor chatInteractor,
			OperationSemaphoreHandler semaphoreHandler, OperationProgressPresenter statusPanel) {
		this.statusPanel = statusPanel;
		this.details = actionInteractor.getActionDetails();
		this.actionInteractor = actionInteractor;
		completionDetailsProvider = completionProvider;
		this.messagePresenter = messagePresenter;
		this.chatInteractor = chatInteractor;
		operationSemaphoreHandler = Objects.requireNonNull(semaphoreHandler);

		putValue(Action.NAME, details.getTitle());
		reconfigureTooltip();

		// Shows the cancelled status first, then lets the tracker perform the actual cancel.
		progressTracker = new ProgressTracker(statusPanel) {
			@Override
			public void cancelProgress(boolean byUser) {
				notifyActionCancelled();

				super.cancelProgress(byUser);
			}
		};
	}

	/**
	 * Update the completion details provider on the action.
	 * 
	 * @param completionDetailsProvider The completion details provider.
	 */
	public void updateCompletionDetailsProvider(AICompletionDetailsProvider completionDetailsProvider) {
		this.completionDetailsProvider = completionDetailsProvider;
	}

	/**
	 * Reconfigure tooltip.
	 */
	public void reconfigureTooltip() {
		String descr = Optional.ofNullable(details.getDescription()).orElse("");
		String params = ParamsExpander.getConfigurableParamsTooltip(details.getId(), details.getExpandParams());
		String tooltipText = descr + params;

		// A blank tooltip becomes null, which removes the tooltip instead of showing an empty one.
		putValue(SHORT_DESCRIPTION, tooltipText.isBlank() ? null : tooltipText.trim());
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		actionPerformed(false);
	}
	
	/**
	 * directlyPerformAction is stored on the instance and handed to the action interactor on the
	 * background thread.
	 */
	public void actionPerformed(boolean directlyPerformAction) {
		this.directlyPerformAction = directlyPerformAction;
		LOGGER.debug("Action {}", this);

		// Only one request at a time. A request already running in the chat panel blocks the
		// action, and nothing is acquired.
		if (!chatInteractor.isRequestBeingProcessed()) {
			try {
				ToolsSessionManager toolsSessionManager = ToolsSessionManager.getInstance();
				// Pending tool-made document changes must be approved or discarded first. If any
				// remain after the approval view is shown, the action does not start.
				if (toolsSessionManager.isToolsDocumentsChangesSupportAvailable() && toolsSessionManager
						.getToolsDocumentsChangesManager().hasChanges()) {
					toolsSessionManager.getToolsDocumentsChangesManager().showChangesForApproval();
					if (toolsSessionManager.getToolsDocumentsChangesManager().hasChanges()) {
						// If the user still did not approve/discard the changes, we do not start the action.
						return;
					}
				}

				if (preActionListener != null) {
					preActionListener.actionAboutToBeExecuted(this);
				}

				// Waits at most 100 for the single-operation semaphore; on timeout a
				// SemaphoreTimeoutException is reported below. Once acquired, every path must
				// release it exactly once: the cancel branch in performAction,
				// handleActionStoppedPrematurely, or the finally block of the done runnable.
				operationSemaphoreHandler.getOperationInProgressSemaphore().aquireWithTimeout(100);
				String currentStatus = getActionInProgressMessage();
				messagePresenter.showStatusMessage(currentStatus);
				
				prepareSelection(prefixExtractor, details);
				
				performAction(currentStatus);
			} catch (BadLocationException ex) {
				LOGGER.error(ex.getMessage(), ex);
				messagePresenter.showStatusMessage("Could not collect the text to process. " + ex.getMessage(), true);
			} catch (SemaphoreTimeoutException ex) {
				LOGGER.error(ex.getMessage(), ex);
				messagePresenter.showStatusMessage(
						String.format(
								"Unable to start action '%s' because another action is in progress.",
								details.getTitle()),
						true);
			} catch (Throwable t) {
				LOGGER.error(t.getMessage(), t);
				handleContentGatheringException(t);
			}
		} else {
			messagePresenter.showStatusMessage(
					String.format(
							"Unable to start action '%s' because another action is in progress in the chat panel.",
							details.getTitle()),
					true);
		}
	}
	
	/**
 	 * Expand the text selection for the replace content operation.
 	 * 
 	 * @param prefixExtractor The info provider.
 	 * @param details         The action details.
 	 */
 	static void prepareSelection(DocumentContentInteractor prefixExtractor, AIActionDetails details) {
		// Does nothing when no document interactor has been set yet.
		if (prefixExtractor != null && details != null) {
			prefixExtractor.prepareSelectionForReplaceAction(details.getInputContext());
		}
	}

	/**
	 * Perform the action after the resources were acquired.
	 * 
	 * @param currentStatus The shown status.
	 * @throws BadLocationException .
	 */
	private void performAction(String currentStatus) throws BadLocationException {
		try {
			setPageReadOnly(currentStatus);
			ContextInfo contextInfo = getTextToProcess();
			runActionInContextNotBlockedByAiIgnore(contextInfo);
		} catch (OperationCancelledByAiIgnoreException e) {
			// Content blocked by AI-ignore still starts a chat run, sending only the action title.
			startActionInContextBlockedByAiIgnore();
		} catch (OperationCancelledByUserException e) {
			// The user cancelled before the background work started, so nothing else will release
			// the semaphore or unlock the page.
			setPageEditable();
			notifyActionCancelled();
			notifyChatAboutCancelAction(e.getMessage());
			releaseSemaphore();
			this.initialText = "";
		} catch (UsableContentProcessingException e) {
			treatUsableContentProcessingException(e);
		} catch (CannotComputeCompletionDetailsException | RequestMessagesCreationException | ActionSpecificParamsExpandingException e) {
			LOGGER.debug(e.getMessage(), e);
			handleContentGatheringException(e);
		} catch (Throwable t) { // NOSONAR.
			LOGGER.error(t.getMessage(), t);
			handleContentGatheringException(t);
		}
	}
	
	private void startActionInContextBlockedByAiIgnore() {
		List<Throwable> exceptions = new ArrayList<>();
		RunnableAndChatToolsExecutorListener toRunInBackground = new RunnableAndChatToolsExecutorListener();
		toRunInBackground.runnable = new Runnable() {
			@Override
			public void run() {
				List<Message> msgs = Arrays.asList(
						new Message(
								RoleType.USER,
								new MessageTextContent(details.getTitle())));
				try {
					chatInteractor.startChatForAction(
							details,
							actionInteractor.getExpandedActionParams(),
							msgs,
							true);
					chatInteractor.setInitialActionMessages(msgs);
				} catch (OperationCancelledByAiIgnoreException e) {
					// We will handle this exception later, when we will use the variable exceptions.
				}
				// Added whether or not the chat start threw. The done runnable always reports the
				// AI-ignore block, with offsets 0..0 and empty builders, so nothing is inserted.
				exceptions.add(new OperationCancelledByAiIgnoreException());
			}
		};
		toRunInBackground.chatToolsExecutorListener = new ChatToolsExecutorListener(chatInteractor, actionInteractor);
		Runnable toDoWhenTaskDone = createDoWhenTaskDoneRunnable(
				0, 0,
				new StringBuilder(),
				new StringBuilder(),
				exceptions);
		startActionNow(toRunInBackground , toDoWhenTaskDone);
	}

	private void runActionInContextNotBlockedByAiIgnore(ContextInfo contextInfo)
			throws UsableContentProcessingException, RequestMessagesCreationException,
			ActionSpecificParamsExpandingException, OperationCancelledByUserException {
		String usableContent = contextInfo.getUsableContent();

		// With the "line_numbers" input flavor, the text is numbered before the trailing-space
		// check and the trim.
		if (details.getAdditionalInfo() != null
				&& "line_numbers".equals(details.getAdditionalInfo().getProperties().get("input_flavor"))) {
			usableContent = TextUtils.addLineNumbering(usableContent);
		}

		// Checked before trimming, because trimming removes the trailing space. For example, "word
		// " sets this flag and stores "word".
		isSelectionEndingWithSpace = usableContent.endsWith(" ");
		this.initialText = usableContent.trim();

		processUsableContent(initialText);
		
		// Configure the action interactor with the processed content as input
		if (actionInteractor instanceof ReplaceCapableActionInteractor) {
			((ReplaceCapableActionInteractor) actionInteractor).setUserInput(initialText);
		}

		requestMessages = createRequestMessage();

		Map<String, String> actionSpecificParms = getExpandedActionSpecificParms(details.getExpandParams());

		// Allows clients to customize the action or cancel its execution.
		if (actionCustomizer != null) {
			// A CANCELLED result follows the user-cancel path in performAction: the page becomes
			// editable again and the semaphore is released.
			PositronActionConfigurationResult result = actionCustomizer.customizeAction(this);
			if (result == PositronActionConfigurationResult.CANCELLED) {
				throw new OperationCancelledByUserException(getActionCanceledMessage());
			}
		}
		
		// Refreshed after the customizer has had a chance to change the action.
		reconfigureTooltip();

		performActionOnThread(requestMessages, contextInfo.getStartOffset(), contextInfo.getEndOffset(),
				actionSpecificParms);
	}

	/**
	 * Treat the {@link UsableContentProcessingException}.
	 * 
	 * @param e The exception.
	 */
	protected void treatUsableContentProcessingException(UsableContentProcessingException e) {
		LOGGER.debug(e.getMessage(), e);
		handleContentGatheringException(e);
	}

	/**
	 * Process the content used to perform the action.
	 * 
	 * @param content The content.
	 * @throws UsableContentProcessingException If the usable content could not be processed.
	 */
	protected void processUsableContent(String content) throws UsableContentProcessingException {
		// No operation. Subclasses should override.
	}

	/**
	 * Create the request messages.
	 * 
	 * @return The request messages.
	 * @throws RequestMessagesCreationException If the messages could not be created.
	 */
	protected List<Message> createRequestMessage() throws RequestMessagesCreationException {
		// The default request is a single user message with the trimmed content.
		List<Message> messages = new ArrayList<>();
		messages.add(new Message(
				RoleType.USER,
				new MessageTextContent(initialText)));
		return messages;
	}
	
	/**
	 * @return Action specific Expanded params contibuting to Action Detail. 
	 * Subclasses should override.
	 * @throws ActionSpecificParamsExpandingException If the action specific params could not be expanded.
	 */
	protected Map<String, String> getExpandedActionSpecificParms(List<ActionParam> actionParams) throws ActionSpecificParamsExpandingException {
		// The default adds no action-specific params.
		return Collections.emptyMap();
	}

	/**
	 * Handle the exception thrown while gathering the AI action's content
	 * 
	 * @param t  The exception
	 */
	private void handleContentGatheringException(Throwable t) {
		// Cleanup comes first, so the page is unlocked and the semaphore freed even if showing the
		// messages fails.
		handleActionStoppedPrematurely();
		messagePresenter.showStatusMessage(t.getMessage(), true);
		messagePresenter.showStatusMessage(getActionCanceledMessage());
		chatInteractor.showMessageForNotSuccessfulAction(
				t.getMessage(),
				false, false, true,
				null);
	}

	/**
	 * If the action was prematurely stopped make the proper cleanup:
	 * 
	 * - set the page editable
	 * - release the semaphore that allows only one active operation
	 * - notify the chat interactor that the actions stops 
	 */
	protected void handleActionStoppedPrematurely() {
		setPageEditable();
		releaseSemaphore();
		chatInteractor.notifyActionStopped();
		
		this.initialText = "";
	}

	/**
	 * Perform the action on a thread and handle the AI response.
	 * 
	 * @param requestMessages The list of user and assistant messages formatted for the LLM model.
	 * @param startOffset     the start offset computed for the AI action
	 * @param endOffset       the end offset computed for the AI action
	 */
	private void performActionOnThread( //NOSONAR.
			List<Message> requestMessages,
			int startOffset,
			int endOffset,
			Map<String, String> actionSpecificParms) {
		final StringBuilder aiCompletionBuilder = new StringBuilder();
		final StringBuilder responseAIModelBuilder = new StringBuilder();

		final List<Throwable> exceptions = new ArrayList<>();

		RunnableAndChatToolsExecutorListener toRunInBackground = createDoInBackgroundRunnable(
				requestMessages,
				aiCompletionBuilder, responseAIModelBuilder, exceptions, actionSpecificParms);
		Runnable toDoWhenTaskDone = createDoWhenTaskDoneRunnable(
				startOffset, endOffset,
				aiCompletionBuilder, responseAIModelBuilder, exceptions);
		startActionNow(toRunInBackground, toDoWhenTaskDone);
	}

	private void startActionNow(RunnableAndChatToolsExecutorListener toRunInBackground, Runnable toDoWhenTaskDone) {
		// The chat stop control stops the tool listener before cancelling the tracker. The cancel
		// also shows the "cancelled" status through the override in the constructor.
		chatInteractor.setCurrentActionProgressInteractor(new ProgressActionInteractor() {
			@Override
			public void stopProgressAction() {
				toRunInBackground.chatToolsExecutorListener.stop();
				progressTracker.cancelProgress(true);
			}
		});
		// Cleared for every run, so a binding change from an earlier run does not affect this one.
		editingBindingChanged = false;
		progressTracker.startTracking(toRunInBackground.runnable, toDoWhenTaskDone);
	}

	private Runnable createDoWhenTaskDoneRunnable(
			int startOffset, int endOffset,
			StringBuilder aiCompletionBuilder,
			StringBuilder responseAIModelBuilder,
			List<Throwable> exceptions) {
		return new Runnable() {
			@Override
			public void run() {
				// Unlocked before the result is applied, even when the run failed or was
				// cancelled.
				setPageEditable();

				// isCancelledByUser is checked for null before it is unboxed. A user stop is
				// recorded as a StoppedByUserException, so the stream result handling treats it
				// like any other collected failure.
				if (progressTracker.isCancelledByUser() != null && progressTracker.isCancelledByUser()) {
					exceptions.add(new StoppedByUserException());
				}
				try {
					ActionInteractor effectiveActionInteractor = actionInteractor;
					if (editingBindingChanged) {
						editingBindingChanged = false;
						effectiveActionInteractor = null;
					}
					
					String aiCompletion = PositronServiceUtil.handleStreamResult(
							aiCompletionBuilder.toString(),
							responseAIModelBuilder.toString(),
							exceptions, completionDetailsProvider, effectiveActionInteractor,
							chatInteractor, messagePresenter);

					// An empty result means there is nothing to apply and no "completed" status to
					// show.
					if (!aiCompletion.isEmpty()) {
						// SHOW_RESPONSE actions only display the answer and never pass it to the
						// action interactor.
						if (details.getComputedType() != ActionType.SHOW_RESPONSE) {
							try {
								handleSuggestionInternal(aiCompletion, startOffset, endOffset);
							} catch (BadLocationException e) {
								LOGGER.error(e.getMessage(), e);
							}
						}
						// A run that was cancelled keeps its "cancelled" status instead of showing
						// "completed".
						if (!progressTracker.isCanceled()) {
							// Set status message.
							messagePresenter.showStatusMessage(getActionCompletedMessage());
						}
					}
				} finally {
					// This finally block is the release point for an action that reached the
					// background stage, so it runs whether or not the result handling throws.
					chatInteractor.notifyActionStopped();
					// Reset initial text.
					initialText = "";

					releaseSemaphore();
				}
			}
		};
	}

	/**
	 * @return <code>true</code> to include the referenced functions in the action's definition.
	 */
	protected boolean shouldCallReferencedFunctions() {
		return true;
	}

	/**
	 * @param requestMessages        Messages sent to the AI chat.
	 * @param aiCompletionBuilder    Used to build the AI response.
	 * @param actionSpecificParms 	 .
	 * @return The runnable to be executed on background.
	 */
	private RunnableAndChatToolsExecutorListener createDoInBackgroundRunnable(
			List<Message> requestMessages,
			StringBuilder aiCompletionBuilder,
			StringBuilder responseAIModelBuilder,
			List<Throwable> exceptions,
			Map<String, String> actionSpecificParms) {

		final ChatToolsExecutorListener chatToolsExecutorListener = new ChatToolsExecutorListener(chatInteractor, actionInteractor);

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> expandedActionParams = actionInteractor.getExpandedActionParams();
					// Action-specific values are put over the generic expanded params and replace
					// entries with the same keys.
					if (actionSpecificParms != null && !actionSpecificParms.isEmpty()) {
						expandedActionParams.putAll(actionSpecificParms);
					}
					
					// Set on the background thread just before the chat starts, from the value
					// saved when the action was invoked.
					actionInteractor.setDirectlyPerformAction(directlyPerformAction);
					chatInteractor.startChatForAction(details, expandedActionParams, requestMessages, true);
					chatInteractor.setInitialActionMessages(requestMessages);

					// Listen for the tool executions performed during the request.
					if (completionDetailsProvider instanceof ToolsExecutionCapability) {
						completionDetailsProvider.setToolsExecutorListener(chatToolsExecutorListener);
					}

					AIActionDetails action = details;

					// Function refs are removed on a clone, so the shared details keep their refs
					// for later runs.
					boolean shouldCallReferencedFunctions = shouldCallReferencedFunctions();
					if (!shouldCallReferencedFunctions) {
						action = details.clone();
						Parameters parameters = action.getParameters();
						if (parameters != null) {
							parameters.setFunctionRefs(null);
						}
					}

					final AICompletionStreamResponse aiCompletionResponse = completionDetailsProvider.executeActionIncremental(
							action,
							requestMessages,
							expandedActionParams);

					if (aiCompletionResponse != null && aiCompletionResponse.getResponseContent() != null) {
						ResponseParser responseParser = new ResponseParser(aiCompletionResponse.isShouldBeStructuredResponse(), chatInteractor);

						try {
							// Blocks this background thread until the stream completes or fails.
							// Errors are collected in exceptions rather than thrown.
							aiCompletionResponse.getResponseContent().blockingSubscribe(chunk -> {
									String content = CompletionResponseUtil.getCompletion(chunk);
									String chunkModel = chunk.getModel();
									// Only the first chunk that names a model is recorded and
									// shown; later chunks are not checked.
									if (chunkModel != null && responseAIModelBuilder.length() == 0) {
										responseAIModelBuilder.append(chunkModel);
										chatInteractor.showAIAssistantModel(chunkModel);
									}
									// Text that arrives before tool calls is preamble, not the
									// final answer, so it is dropped. The parser has already
									// received it.
									if (CompletionResponseUtil.hasToolCalls(chunk)) {
										// If the LLM starts to respond with tool calls, omit the text received so far.
										aiCompletionBuilder.setLength(0);
									}
									if (content != null) {
										aiCompletionBuilder.append(content);
										responseParser.addNewChunk(content);
									}
								}, throwable -> {
									// An interrupt that the user did not request is reported as
									// the editor losing selection. The interrupt flag is restored
									// either way.
									if (throwable instanceof InterruptedException) {
										if (!progressTracker.isCancelledByUser()) {
											exceptions.add(new ActionInterruptedByEditorDeselectionException());
										}
										Thread.currentThread().interrupt();
									} else {
										exceptions.add(throwable);
									}
								});
						} finally {
							// Always tells the parser that the stream ended, even when the
							// subscription errored.
							responseParser.completionEnd();
						}
					}
				} catch (OperationCancelledByAiIgnoreException e) {
					// An AI-ignore block found during the request counts as a user cancel (true).
					// The other failures below cancel with false.
					exceptions.add(e);
					progressTracker.cancelProgress(true);
				} catch (CannotComputeCompletionDetailsException | InvalidMessageException | RuntimeException | CloneNotSupportedException e) {
					LOGGER.error(e.getMessage(), e);
					progressTracker.cancelProgress(false);
					exceptions.add(e); 
				} finally {
					// Remove the listener from the tools' executor.
					if (completionDetailsProvider instanceof ToolsExecutionCapability) {
						completionDetailsProvider.removeToolsExecutorListener();
					}
				}
			}
		};

		RunnableAndChatToolsExecutorListener runnableAndChatToolsExecutorListener = new RunnableAndChatToolsExecutorListener();
		runnableAndChatToolsExecutorListener.runnable = runnable;
		runnableAndChatToolsExecutorListener.chatToolsExecutorListener = chatToolsExecutorListener;
		
		return runnableAndChatToolsExecutorListener;
	}

	private void notifyChatAboutCancelAction(String message) {
		this.chatInteractor.showMessageForNotSuccessfulAction(message, true, false, false, null);
		this.chatInteractor.notifyActionStopped();
	}

	/**
	 * Handle the suggestion by setting it as the initial suggestion of the action interactor.
	 * 
	 * @param suggestion  The LLM suggested text.
	 * @param startOffset the start offset computed for the AI action
	 * @param endOffset   the end offset computed for the AI action
	 * @throws BadLocationException
	 */
	public void handleSuggestionInternal(String suggestion, int startOffset, int endOffset) throws BadLocationException {
		// Set the initial suggestion.
		this.actionInteractor.setAiInitialSuggestion(suggestion, startOffset, endOffset);
	}

	/**
	 * Set page read only.
	 * 
	 * @param currentStatus The current status.
	 */
	private void setPageReadOnly(String currentStatus) {
		// The read-only lock applies only when the operation changes the page, and only when an
		// inserter with a read-only controller is set.
		if (actionInteractor.isOperationThatChangesThePageContent()) {
			Optional.ofNullable(completionInserter).map(ContentInserter::getReadOnlyController)
					.ifPresent(t -> t.setReadOnly(currentStatus));
		}
	}

	/**
	 * Set page editable.
	 */
	protected void setPageEditable() {
		if (actionInteractor.isOperationThatChangesThePageContent()) {
			Optional.ofNullable(completionInserter).map(ContentInserter::getReadOnlyController)
					.ifPresent(ReadOnlyController::setEditable);
		}
	}

	/**
	 * Notify the user that the action was cancelled.
	 */
	private void notifyActionCancelled() {
		messagePresenter.showStatusMessage(getActionCanceledMessage());
	}

	/**
	 * Release the semaphore.
	 */
	protected void releaseSemaphore() {
		operationSemaphoreHandler.getOperationInProgressSemaphore().release();
	}

	/**
	 * Compute the text to process, the interval to replace and the context around
	 * the selection.
	 * 
	 * @return The text to process.
	 * @throws CannotComputeCompletionDetailsException .
	 * @throws OperationCancelledByUserException       .
	 * @throws BadLocationException .
	 * @throws OperationCancelledByAiIgnoreException 
	 */
	protected ContextInfo getTextToProcess() throws CannotComputeCompletionDetailsException,
			OperationCancelledByUserException, BadLocationException, OperationCancelledByAiIgnoreException {
		ContextInfo contextInfo = ContextExtractorUtil.computeContext(
				details,
				prefixExtractor,
				extensionFilter,
				new StandaloneAuthorDocumentModelCreatorImpl(),
				new StanaloneHrefInfoProvider());
		return contextInfo;
	}

	/**
	 * Set completion's implementation.
	 * 
	 * @param completionInserter   Completion inserter.
	 * @param docContentExtractor  Document content extractor
	 * @param userInputProvider    User input provider.
	 */
	public void setCompletionImplementation(
			ContentInserter completionInserter,
			DocumentContentInteractor docContentExtractor,
			IUserInputProvider userInputProvider) {
		// Stop the in-progress content gathered when changing the page.
		if (progressTracker != null && progressTracker.isInProgress() && actionInteractor.isOperationThatChangesThePageContent()) {
			if (getActionInteractor().isDirectlyPerformAction()) {
				progressTracker.cancelProgress(false);
			} else {
				setPageEditable();
				editingBindingChanged = true;
			}
		}
		this.userInputProvider = userInputProvider;
		this.completionInserter = completionInserter;
		this.prefixExtractor = docContentExtractor;
		// The action interactor always follows the current inserter, so suggestions go to the
		// current page.
		this.actionInteractor.setCompletionInserter(completionInserter);
	}

	/**
	 * @return The action details.
	 */
	public AIActionDetails getActionDetails() {
		return details;
	}

	/**
	 * @return The progress tracker.
	 */
	public ProgressTracker getProgressTracker() {
		return progressTracker;
	}

	/**
	 * @return The message when a action was cancelled.
	 */
	protected String getActionCanceledMessage() {
		return details.getShortDescription() + " - cancelled.";
	}

	/**
	 * @return The message when a action was in progress.
	 */
	protected String getActionInProgressMessage() {
		return details.getShortDescription() + " - in progress.";
	}

	private String getActionCompletedMessage() {
		return details.getShortDescription() + " - completed.";
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public PositronAIActionBase clone() throws CloneNotSupportedException {
		// Builds a fresh instance with its own tracker and a cloned action interactor; the other
		// collaborators are shared. The action customizer and the pre-action listener are not
		// copied.
		PositronAIActionBase clone = new PositronAIActionBase(actionInteractor.clone(), completionDetailsProvider,
				messagePresenter, chatInteractor, operationSemaphoreHandler, statusPanel);
		clone.userInputProvider = userInputProvider;
		clone.completionInserter = completionInserter;
		clone.prefixExtractor = prefixExtractor;

		return clone;
	}

	/**
	 * Set an action customizer.
	 * 
	 * @param actionCustomizer The action customizer to use.
	 */
	public void setActionCustomizer(PositronAIActionCustomizer actionCustomizer) {
		this.actionCustomizer = actionCustomizer;
	}

	/**
	 * @return The action customizer.
	 */
	public PositronAIActionCustomizer getActionCustomizer() {
		return this.actionCustomizer;
	}
	
	/**
	 * Set a listener to be notified before the user starts the action.
	 * 
	 * @param preActionListener The listener.
	 */
	public void setPreActionListener(PreActionListener preActionListener) {
		this.preActionListener = preActionListener;
	}
	
	/**
	 * @return The action interactor.
	 */
	public BaseActionInteractor getActionInteractor() {
		return actionInteractor;
	}
	
	/**
	 * Keeps the background runnable together with its tool listener, so the stop control can reach
	 * the listener of the running action.
	 */
	private class RunnableAndChatToolsExecutorListener {
		
		private Runnable runnable;
		private ChatToolsExecutorListener chatToolsExecutorListener;
		
	}

}
