package com.valtevik.positron.core.positron.actions;

import com.valtevik.positron.connection.requests.ServerRequestListener;
import com.valtevik.positron.connection.requests.exceptions.ServerRequestException;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.positron.PositronAICompletionDetailsProvider;
import com.valtevik.positron.plugin.ContentInserter;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.OperationProgressPresenter;
import com.valtevik.positron.plugin.PrefixExtractor;
import com.valtevik.positron.plugin.chat.ChatInteractor;
import com.valtevik.positron.plugin.util.DocumentMatcherUtil;
import com.valtevik.positron.plugin.util.PositronSystemPropertiesUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.basic.util.concurrent.Semaphore;
import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * Handles the completions 
 */
public class CompletionActionsManager implements OperationSemaphoreHandler, DefaultActionInteractorProvider {
	private static final Logger logger = LoggerFactory.getLogger(CompletionActionsManager.class.getName());
	
	/**
	 * A single semaphore is shared by every action built here, since each action receives this
	 * manager and getOperationInProgressSemaphore returns this instance.
	 */
	private final Semaphore operationInProgress = new Semaphore(1);
	/**
	 * Actions details json absolute resource path
	 */
	private static final String OPENAI_COMPLETION_ACTIONS_JSON_ABSOLUTE_RESOURCE_PATH = "/open-ai/openai-completion-actions.json";
	
	/**
	 * Positron AI actions details
	 */
	private List<AIActionDetails> completionActionsDetails = new ArrayList<>();
	
	/**
	 * Positron AI actions.
	 */
	private List<OpenAIActionBase> completionActions = new ArrayList<>();
	
	/**
	 * List of pseudo-actions details.
	 */
	private List<AIActionDetails> pseudoActionsDetails = new ArrayList<>();
	
	/**
	 * List of pseudo-actions.
	 */
	private List<OpenAIActionBase> pseudoActions = new ArrayList<>();

	/**
	 * Provides helper methods for reporting feedback
	 */
	private MessagePresenter messagePresenter;
	/**
	 * AI completions.
	 */
	private PositronAICompletionDetailsProvider aiCompletionProvider;
	/**
	 * Provides helper methods for updating the status while operations are in progress
	 */
	private OperationProgressPresenter operationsStatusPresenter;

	/**
	 * Lister for reloading the actions.
	 */
	private ReloadActionsListener reloadActionListener;

	
	/**
	 * Inserter for the last loaded actions.
	 */
	private ContentInserter lastContentInserter;
	
	/**
	 * This is kept with lastContentInserter so that the actions can be rebuilt for the same editor
	 * when new details arrive from requestCompletionActions.
	 */
	private PrefixExtractor lastPrefixExtractor;

	private PluginResourceBundle resourceBundle;

	private ChatInteractor chatInteractor;
	

	/**
	 * Default interactions with document. Used by chat.
	 */
	private DefaultActionInteractor defaultActionInteractor;
	
	/**
	 * Constructor.
	 * 
	 * @param chatInteractor            Chat interactor.
	 * @param aiCompletionProvider      AI request invoker.
	 * @param operationsStatusPresenter Helper for updating the status while operations are in progress
	 */
	public CompletionActionsManager(
			PluginResourceBundle resourceBundle,
			MessagePresenter messagePresenter, 
			ChatInteractor chatInteractor,
			PositronAICompletionDetailsProvider aiCompletionProvider,
			OperationProgressPresenter operationsStatusPresenter) {
		// All collaborators must be assigned before loadActions runs below, because it passes them
		// to every action it builds and to the new DefaultActionInteractor.
		this.resourceBundle = resourceBundle;
		this.messagePresenter = messagePresenter;
		this.chatInteractor = chatInteractor;
		this.aiCompletionProvider = aiCompletionProvider;
		this.operationsStatusPresenter = operationsStatusPresenter;
		
		// Read the actions details including the expected argument but the list is empty until an
		// editor is available and inserter is registered
		loadActions(null, null);
	}

	/**
	 * @param reloadActionListener Lister for reloading the actions.
	 */
	public void setReloadActionListener(ReloadActionsListener reloadActionListener) {
		this.reloadActionListener = reloadActionListener;
	}

	/**
	 * Use the current inserter to set it as the inserter for the loaded actions.
	 * @param contentInserter Content inserter, used for getting document information.
	 * @param prefixExtractor Extracts the context
	 */
	private void loadActions(ContentInserter contentInserter,
			PrefixExtractor prefixExtractor) {
		// These are remembered so a later requestCompletionActions can rebuild the actions for the
		// editor registered last, which may be null.
		this.lastContentInserter = contentInserter; 
		this.lastPrefixExtractor = prefixExtractor;
		
		logger.debug("Load actions internal.");
		// Actions are rebuilt only from completionActionsDetails. While no details have been
		// requested, or after clearActions, the list stays empty.
		completionActions.clear();
		for (AIActionDetails detail: completionActionsDetails) {
			OpenAIActionBase completionAction = null;
			// The checks run in this order and the first match wins. For example, a detail that
			// both creates a new document and presents a report becomes a create-document action.
			// Anything unmatched becomes a replace-fragment action.
			if (detail.shouldCreateNewDocument()) {
				completionAction = new OpenAiCreateDocumentAction(
						resourceBundle,
						detail,
						aiCompletionProvider,
						messagePresenter,
						chatInteractor,
						this,
						operationsStatusPresenter);
			} else if (detail.shouldPresentReport()) {
				completionAction = new OpenAiShowReportAction(
						resourceBundle,
						detail,
						aiCompletionProvider,
						messagePresenter,
						chatInteractor,
						this,
						operationsStatusPresenter);
			} else if (detail.isInsertingFragmentSchemaAware()) {
				completionAction = new OpenAiInsertFragmentAction(
						resourceBundle,
						detail,
						aiCompletionProvider,
						messagePresenter,
						chatInteractor,
						this,
						operationsStatusPresenter);
			} else if (detail.isInsertingFragmentForLeftSuggestion()) {
				completionAction = new OpenAiInsertFragmentForLeftSuggestionAction(
						resourceBundle,
						detail,
						aiCompletionProvider,
						messagePresenter,
						chatInteractor,
						this,
						operationsStatusPresenter);
			} else if (ActionType.GENERATE_CONTENT_FROM_CONTEXT == detail.getType()) {
				completionAction = new OpenAIGenerateContentFromContextAction(
						resourceBundle,
						detail,
						aiCompletionProvider,
						messagePresenter,
						chatInteractor,
						this,
						operationsStatusPresenter);
			} else {
				completionAction = new OpenAiReplaceFragmentAction(
						resourceBundle,
						detail,
						aiCompletionProvider,
						messagePresenter,
						chatInteractor,
						this,
						operationsStatusPresenter);
			}
			
			// The implementation is set even on actions that the framework filter below leaves
			// out.
			completionAction.setCompletionImplementation(contentInserter, prefixExtractor);
			
			String actionFramework = detail.getFramework();
			// Only actions whose framework fits the current inserter are exposed, so changing
			// editors can change the visible list.
			if (DocumentMatcherUtil.shouldAddAction(contentInserter, actionFramework)) {			
				completionActions.add(completionAction);
			}
		}
		
		// The default interactions with the document.
		defaultActionInteractor = new DefaultActionInteractor(resourceBundle);
		// A new interactor replaces the previous one on every load. Instances obtained earlier
		// from getDefaultActionInteractor do not receive later inserters.
		defaultActionInteractor.setCompletionImplementation(contentInserter);
	}

	/**
	 * @return Positron AI actions
	 */
	public List<OpenAIActionBase> getCompletionActions() {
		// This returns a copy because the internal list is cleared and refilled whenever an editor
		// is registered or details are reloaded.
		return new ArrayList<>(completionActions);
	}

	/**
	 *  Inserts the completion in editor. For this, it uses the caret
	 *  offset and the prefix computed by the argument.
	 * 
	 * @param completionInserter Completion inserter.
	 * @param prefixExtractor    Used to compute the prefix to insert the completion.
	 */
	public synchronized void setCompletionImplementation(ContentInserter completionInserter, PrefixExtractor prefixExtractor) {
		// An editor has been registered or unregistered. Reload the actions.
		for (OpenAIActionBase action : completionActions) {
			// The existing actions are updated first, even with a null inserter, so that they drop
			// an editor that was unregistered.
			action.setCompletionImplementation(completionInserter, prefixExtractor);
		}
		
		for (OpenAIActionBase action : pseudoActions) {
			action.setCompletionImplementation(completionInserter, prefixExtractor);
		}
		
		// This is never null here, because the constructor already ran loadActions.
		this.defaultActionInteractor.setCompletionImplementation(completionInserter);
		this.lastContentInserter = completionInserter;
		this.lastPrefixExtractor = prefixExtractor;
		
		// Reload the actions and notify
		if (completionInserter != null && prefixExtractor != null) {
			// A full rebuild happens only when both arguments are present. It reapplies the
			// framework filter for the new editor.
			loadActions(completionInserter, prefixExtractor);
			
			loadPseudoActions(completionInserter, prefixExtractor);
			
			// There are editors, announce the UI to reload the actions.
			Optional.ofNullable(reloadActionListener).ifPresent(ReloadActionsListener::actionsReloaded);
		}
	}

	@Override
	public Semaphore getOperationInProgressSemaphore() {
		return operationInProgress;
	}
	

	/**
	 * Request Positron actions.
	 * @param requestListener Notified when the actions are loaded.
	 */
	public void requestCompletionActions(ServerRequestListener requestListener) {
		// Start a new thread for server communication
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The request starts. Notify that we are in the BEFORE_REQUEST phase.
				requestListener.beforeRequestStarted();
				
				// beforeRequestStarted and requestEnded are always paired. requestFailed is called
				// only for I/O or completion-details errors, and a user stop reports nothing. All
				// listener calls happen on this background thread.
				try {
					
					if (PositronSystemPropertiesUtil.isDevMode()) {
						// In developer mode, load actions from json file.
						loadActionsDetailsInDevMode();
					} else {
						completionActionsDetails =
								aiCompletionProvider.requestActions();
					}
					
					synchronized (CompletionActionsManager.this) {
						// The pseudoactions are separated from the list of actions.
						pseudoActionsDetails = completionActionsDetails.stream()
								.filter(actionDetails -> ActionType.PSEUDO.equals(actionDetails.getType()))
								.collect(Collectors.toList());
					
						// Pseudo-action details must be split out before loadActions runs, so they
						// never become regular completion actions.
						completionActionsDetails = completionActionsDetails.stream()
								.filter(actionDetails -> ActionType.PSEUDO != actionDetails.getType())
								.collect(Collectors.toList());
					
						// After deciding which actions are available based on the current editor,
						// setup for each action the editor information.
						loadActions(lastContentInserter, lastPrefixExtractor);
					
						// Load  pseudo-actions
						loadPseudoActions(lastContentInserter, lastPrefixExtractor);
					}
					
					// The actions have been reloaded.
					Optional.ofNullable(reloadActionListener).ifPresent(ReloadActionsListener::actionsReloaded);
					
				} catch (StoppedByUserException e) {
					// The user stopped the request. Nothing to report.
				} catch (IOException | CannotComputeCompletionDetailsException e) {
					// Request failed. Notify the listener.
					requestListener.requestFailed(new ServerRequestException(e.getMessage(), true));
				} finally {
					// Request ended. Notify the listener.
					requestListener.requestEnded();
				}
			}

		}).start();
		
	}
	

	/**
	 * Clear the completions.
	 */
	public void clearActions() {
		// Details are cleared too, so a later editor registration rebuilds nothing until actions
		// are requested again.
		completionActionsDetails.clear();
		completionActions.clear();
		pseudoActionsDetails.clear();
		pseudoActions.clear();
		// The actions have been reloaded.
		Optional.ofNullable(reloadActionListener).ifPresent(ReloadActionsListener::actionsReloaded);
	}
	

	/**
	 * Load actions details from a local resource that is used for development purposes.
	 * There is no need to call the AI service when working on actions.
	 * 
	 * @throws IOException If the local actions details json cannot be read.
	 * @throws StoppedByUserException
	 * @throws CannotComputeCompletionDetailsException 
	 */
	private void loadActionsDetailsInDevMode() throws IOException, StoppedByUserException, CannotComputeCompletionDetailsException {
		// In dev mode the local resource takes priority. The service is called only when the
		// resource yields no details.
		logger.info("You are in 'dev' mode. Actions are loaded from the local json file");
		completionActionsDetails =
				getActionsDetailsFromLocal();
		
		// Fallback. If we cannot get any completions from local, try to populate the data by
		// calling AI service
		if (completionActionsDetails.isEmpty()) {
			logger.info("Cannot find actions details in local '/open-ai/openai-completion-actions.json' json file.");
			logger.info("The action will be requested from the AI service.");
			completionActionsDetails = 
					aiCompletionProvider.requestActions();
		}
	}

	/**
	 * @return Reads the actions details from a local resource.
	 * 
	 * @throws IOException
	 */
	private List<AIActionDetails> getActionsDetailsFromLocal() throws IOException {
		// A missing resource becomes an empty Optional instead of null.
		Optional<URL> resource = Optional.ofNullable(getClass().getResource(OPENAI_COMPLETION_ACTIONS_JSON_ABSOLUTE_RESOURCE_PATH));
		return OpenAIActionsUtil.readActionsDetails(resource)
		.stream()
		.map(AIActionDetails.class::cast)
		.collect(Collectors.toList());
	}

	@Override
	public DefaultActionInteractor getDefaultActionInteractor() {
		return defaultActionInteractor;
	}

	
	/**
	 * @return the list of pseudo-actions
	 */
	public List<OpenAIActionBase> getPseudoActions() {
		// This returns the internal list itself. Its contents are cleared and refilled by
		// loadPseudoActions.
		return pseudoActions;
	}
	
	/**
	 * Load default pseudo-actions
	 */
	private void loadPseudoActions(ContentInserter contentInserter, PrefixExtractor prefixExtractor) {
		// Unlike loadActions, this keeps only the inserter, not the prefix extractor. It also
		// applies no framework filter.
		pseudoActions.clear();
		// Save the inserter. It will be used to setup again the actions.
		this.lastContentInserter = contentInserter;
		
		for (AIActionDetails detail : pseudoActionsDetails) {
			OpenAIActionBase completionAction = null;
			// Only these two ids produce actions. Any other pseudo-action detail is ignored.
			if ("pseudoaction.quick.fix".equals(detail.getId())) {
				completionAction = new OpenAIFixAction(
						detail,
						aiCompletionProvider,
						messagePresenter,
						chatInteractor,
						this,
						operationsStatusPresenter,
						resourceBundle);
			} else if ("pseudoaction.chat.message".equals(detail.getId())) {
				// The message from the chat will be put in the prompt.
				completionAction = new OpenAiReplaceFragmentAction(
						resourceBundle,
						detail,
						aiCompletionProvider,
						messagePresenter,
						chatInteractor,
						this,
						operationsStatusPresenter);
			}
			// Other pseudo-actions are not supported.

			if (completionAction != null) {
				completionAction.setCompletionImplementation(contentInserter, prefixExtractor);
				pseudoActions.add(completionAction);
			}
		}
	}
}
