/*
 * Builds an SWT chat view with two areas in a vertical sash: conversation and action cards on top,
 * a text input below. A bottom bar holds a toolbar for prompt favorites, editor variables and
 * attachments, next to one Send/Stop button. A user message flows from createAndSendUserMessage,
 * which creates the ChatModel on first use and expands editor variables, into sendChatMessages.
 * That method runs a SwingWorker which streams completion chunks, gathers them into one
 * CompletionResponse and passes the text to a ResponseParser on the Swing event thread. Replies
 * and failures come back through storeAIAssistantMessage or showMessageForNotSuccessfulAction,
 * which update model, history and controls. setCompletionActionsManager must run before any send,
 * because it creates the chatPanelMessageUpdater that most methods call without a null check.
 */
package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.api.connector.dto.AssistantMessage;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionMessage;
import com.valtevik.positron.api.connector.dto.CompletionResponse;
import com.valtevik.positron.api.connector.dto.CompletionToolCall;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.api.connector.dto.TokensUsageInfo;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.AICompletionStreamResponse;
import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.actions.DefaultActionInteractor;
import com.valtevik.positron.core.actions.DefaultActionInteractorProvider;
import com.valtevik.positron.core.actions.ParamsExpander;
import com.valtevik.positron.core.actions.ReloadActionsListener;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.api.CompletionResponseUtil;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.chat.ProgressActionInteractor;
import com.valtevik.positron.core.engines.EnginesManagerProvider;
import com.valtevik.positron.core.engines.IEnginesManager;
import com.valtevik.positron.core.filter.SensitiveContentMaskingInfo;
import com.valtevik.positron.core.interactions.DocumentDetailsProvider;
import com.valtevik.positron.core.interactions.NoOpenedDocumentDetailsProvider;
import com.valtevik.positron.core.responses.handler.ResponseParser;
import com.valtevik.positron.core.service.PositronErrorsUtil;
import com.valtevik.positron.core.service.PositronServiceUtil;
import com.valtevik.positron.core.tools.CannotExecuteFunctionException;
import com.valtevik.positron.core.tools.ChatToolsExecutorListener;
import com.valtevik.positron.core.tools.ToolsExecutionCapability;
import com.valtevik.positron.core.tools.ToolsSessionManager;
import com.valtevik.positron.core.tools.UnsafeFunctionInterceptor;
import com.valtevik.positron.eclipse.ToolsSessionManagerHolder;
import com.valtevik.positron.eclipse.Translator;
import com.valtevik.positron.eclipse.chat.actions.ActionPanelUpdater;
import com.valtevik.positron.eclipse.chat.actions.AttachFileToChatMessageAction;
import com.valtevik.positron.eclipse.chat.editorvariables.EditorVariablesManagerUIHelper;
import com.valtevik.positron.eclipse.chat.favorites.FavoritesManager;
import com.valtevik.positron.eclipse.ui.history.HistoryComponent;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.PopupMenuAction;
import com.valtevik.positron.eclipse.utils.SWTStyledTextWithPlaceholder;
import com.valtevik.positron.eclipse.view.PositronAssistantView;
import com.valtevik.positron.plugin.chat.ChatImporterExporter;
import com.valtevik.positron.plugin.chat.ChatMessageSender;
import com.valtevik.positron.plugin.chat.ChatModel;
import com.valtevik.positron.plugin.chat.ChatPanelMessagesVisibilityListener;
import com.valtevik.positron.plugin.chat.ChatScrollUpdater;
import com.valtevik.positron.plugin.chat.ChatUserInputInteractor;
import com.valtevik.positron.plugin.chat.editorvariables.EditorVariablesExpandException;
import com.valtevik.positron.plugin.chat.editorvariables.EditorVariablesManager;
import com.valtevik.positron.plugin.chat.history.ChatHistoryOptionsManager;
import com.valtevik.positron.plugin.chat.history.MessageNode;
import com.valtevik.positron.plugin.chat.utils.ChatCommonUtil;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.utilities.ModelIdentifierUtil;
import com.valtevik.positron.utilities.exceptions.AccessDeniedException;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Panel that lists with a list of messages between user and the AI Assistant.
 */
@Slf4j
public class ChatPanel extends Composite implements ChatInteractor, ChatMessageSender, ChatUserInputInteractor, ChatScrollUpdater, ChatImporterExporter, ReloadActionsListener {

	public static final String ID = "com.valtevik.positron.eclipse.chat.ChatView";

	/**
	 * Shared translator for every label, tooltip and placeholder text the panel shows.
	 */
	private static final Translator TRANSLATOR = (Translator) Translator.getInstance();

	/** The model */
	private ChatModel chatModel;

	/**
	 * Set by updateCompletionDetailsProvider and null until then. sendChatMessages uses it to run
	 * the action as a stream. When it also implements ToolsExecutionCapability, a tools listener
	 * is attached for each request and removed in done.
	 */
	private AICompletionDetailsProvider aiCompletionProvider;

	/** Manages the prompt favorites widget. */
	@Getter
	private FavoritesManager favoritesManager;

	/** The model for the editor vars drop-down panel */
	private PopupMenuAction editorVarsPopup;

	/**
	 * Built in createHistorySendBar and bound to the input widget, so attached files go into the
	 * text being typed.
	 */
	private Action attachAction;

	@Getter
	private Action newChatAction;

	/**
	 * History of chat models. Selecting an entry switches the active chat later on the display
	 * thread. Saving and clearing are delegated to ChatHistoryOptionsManager.
	 */
	@Getter
	private final HistoryComponent<ChatModel> historyComponent = new HistoryComponent<>(20) {

		@Override
		public void historyObjectSelected(ChatModel historyModel) {
			// asyncExec defers the switch so the selection callback returns first.
			// setChatModelAsActiveChat then runs its own syncExec on the display thread.
			Display.getDefault().asyncExec(() -> ChatPanel.this.setChatModelAsActiveChat(historyModel));
		}

		@Override
		protected void saveToDisk(ChatModel historyObject) {
			ChatHistoryOptionsManager.save(historyObject);
		}

		@Override
		protected void clearHistory() {
			ChatHistoryOptionsManager.clearHistory();

		}
	};

	/**
	 * Path to node in message history tree which represents the surce of the
	 * response.
	 */
	private List<Integer> pathToNode;

	/** Document currently edited in the Oxygen XML Editor */
	private DocumentDetailsProvider documentDetailsProvider;

	/**
	 * Interactor handed over with the last assistant reply in storeAIAssistantMessage, and reset
	 * to null by clearChat and editorContextChanged. While it is non-null,
	 * updateEditorVarsWidgetEnablingState keeps the editor variables drop-down disabled.
	 */
	private ActionInteractor actionInteractor;

	/**
	 * Default interactor for using the Oxygen XML Editor content inside actions
	 */
	@Getter
	private CompletionActionsManager completionActionsManager;

	/** The panel can be in different states depending on the number of messages. */
	private ChatPanelMessageUpdater chatPanelMessageUpdater;

	/** Panel where the possible actions are listed. */
	private ChatActionsAndConversationCardsComponent actionsAndConvesationPanel;

	/**
	 * A single button that toggles between Send and Stop. updateInputAreaButtons sets its label
	 * and enabled state from isRequestBeingProcessed.
	 */
	private Button sendStopButton;

	/** Marks if the panel is waiting for the result of an action. */
	private boolean isRequestBeingProcessed;

	/**
	 * Stop handler for the running request. sendChatMessages installs a new one for each request,
	 * and setCurrentActionProgressInteractor lets other callers replace it. A Stop click does
	 * nothing while it is null.
	 */
	private ProgressActionInteractor progressActionInteractor;

	/** Where the user writes his message. */
	private SWTStyledTextWithPlaceholder userInputTextArea;

	/**
	 * Owning view. showView activates it on its workbench page when the panel has to be brought
	 * forward.
	 */
	private PositronAssistantView positronAssistantPanel;

	/**
	 * True only while clearChat runs. The finally block resets it on both the early return and the
	 * normal exit.
	 */
	private boolean isClearingChat;
	/**
	 * Current input placeholder. updateInputAreaHintBasedOnSelection resets it to the default text
	 * on every call before it may switch to the selection variant.
	 */
	private String userInputHint = TRANSLATOR.getTranslation("User_input_area_placeholder");


	
	/**
	 * Lays out the sash, the input area and the bottom bar. chatPanelMessageUpdater and
	 * completionActionsManager stay null until setCompletionActionsManager is called.
	 */
	public ChatPanel(Composite parent, PositronAssistantView positronAssistantPanel) {
		super(parent, SWT.NONE);
		this.positronAssistantPanel = positronAssistantPanel;

		// One column with zero margins, so the sash and the bar span the full width of the view.
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		// The cards pane is created before the input pane, so setWeights { 70, 30 } gives 70 to
		// the cards and 30 to the input, following child order.
		SashForm upperSash = new SashForm(this, SWT.VERTICAL);
		upperSash.setSashWidth(3);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		upperSash.setLayoutData(data);

		actionsAndConvesationPanel = new ChatActionsAndConversationCardsComponent(upperSash);

		Composite motherComposite = new Composite(upperSash, SWT.NONE);
		motherComposite.setLayout(new FillLayout());
		userInputTextArea = new SWTStyledTextWithPlaceholder(motherComposite, userInputHint, true, true);

		userInputTextArea.getWidget().addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				// Nothing to do
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				// stateMask must equal CTRL exactly, so Ctrl+Shift+Enter does not send, and blank
				// input is ignored. Passing true means the shortcut can never trigger Stop while a
				// request is running.
				if(e.stateMask == SWT.CTRL && (e.keyCode == SWT.CR || e.keyCode == SWT.LF) && hasUserProvidedInput()) {
					sendStopActionPerformed(true);
				}
			}
		});
		upperSash.setWeights(new int[] { 70, 30 });

		// Must come after userInputTextArea is created, because the bar's actions and its modify
		// listener attach to that widget.
		createHistorySendBar(this);

		// Registers the panel with ChatConfigurator later on the display thread, after the
		// constructor has returned.
		Display.getDefault().asyncExec(() -> ChatConfigurator.getInstance().setChatPanel(this));
	}

	/**
	 * Two-column bar: the toolbar takes the spare width on the left, and the Send/Stop button
	 * keeps its natural size on the right.
	 */
	private void createHistorySendBar(Composite parent) {
		Composite bar = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		bar.setLayout(gridLayout);
		GridData data = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		bar.setLayoutData(data);

		ToolBar toolbar = new ToolBar(bar, SWT.HORIZONTAL);
		data = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		toolbar.setLayoutData(data);

		// Favorites, the editor variables drop-down and the attach action all insert into the same
		// input widget.
		favoritesManager = new FavoritesManager(PluginWorkspaceProvider.getPluginWorkspace(), userInputTextArea.getWidget());
		editorVarsPopup = EditorVariablesManagerUIHelper.createEditorVariablesDropDown(userInputTextArea.getWidget());

		attachAction = new AttachFileToChatMessageAction(userInputTextArea.getWidget(), null,
				IconsLoader.loadIcon("/images/Attachment16.png"));

		// Runs clearChat later on the display thread. If document changes are still pending,
		// clearChat keeps the current chat.
		newChatAction = new Action() {

			@Override
			public void run() {
				Display.getDefault().asyncExec(ChatPanel.this::clearChat);
			}
		};
		newChatAction.setText(TRANSLATOR.getTranslation("New_chat"));
		newChatAction.setToolTipText(TRANSLATOR.getTranslation("New_chat"));
		newChatAction.setImageDescriptor(IconsLoader.loadIcon("/images/NewChat16.png"));

		ToolBarManager tbm = new ToolBarManager(toolbar);

		tbm.add(favoritesManager);
		tbm.add(editorVarsPopup);
		tbm.add(attachAction);

		// Forces the toolbar to create its items for the three contributions just added.
		tbm.update(true);

		sendStopButton = new Button(bar, SWT.PUSH);
		sendStopButton.setText(TRANSLATOR.getTranslation("Send"));
		data = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		sendStopButton.setLayoutData(data);
		sendStopButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				sendStopActionPerformed(false);
			}
		});

		// Re-checks the Send state on every edit, so Send stays disabled while the input is blank.
		userInputTextArea.getWidget().addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				updateInputAreaButtons();
			}
		});

		// The input starts empty, so Send starts disabled.
		updateInputAreaButtons();
	}

	/**
	 * When idle, relabels the button Stop and sends the trimmed input. When busy and the button
	 * was clicked, relabels it Send and asks the current progress interactor to stop. A shortcut
	 * pressed while busy does nothing.
	 */
	private void sendStopActionPerformed(boolean fromShortcut) {
		if (!isRequestBeingProcessed) {
			sendStopButton.setText(TRANSLATOR.getTranslation("Stop"));
			// Trimming turns input such as "  hi \n" into "hi" before it is expanded and sent.
			createAndSendUserMessage(userInputTextArea.getWidget().getText().trim());
			// If sending started, isRequestBeingProcessed is now true and Stop stays enabled. If
			// the model could not be created, the flag is still false, so the button goes back to
			// Send.
			updateInputAreaButtons();
		} else if(!fromShortcut) {
			sendStopButton.setText(TRANSLATOR.getTranslation("Send"));
			if(progressActionInteractor != null) {
				progressActionInteractor.stopProgressAction();
			}
		}
	}

	void createAndSendUserMessage(String userInput) {
		// If we are switching from action conversation to chat conversation we must
		// make sure that the conversation panel is visible.
		actionsAndConvesationPanel.showConversationPanel();

		// The first message of a conversation creates the model. If the pseudo-action is missing,
		// an error is shown, chatModel stays null and nothing is sent.
		boolean isConversationJustStarting = false;
		if (chatModel == null) {
			isConversationJustStarting = true;
			// create the model the first time a user is sending a message
			try {
				chatModel = createChatMessageModelForUserInitiative();
			} catch (ExecutionException e) {
				e.printStackTrace();
				showMessageForNotSuccessfulAction(e.getMessage(), false, false, false, null);
			}
		}
		if (chatModel != null) {
			// User message was been updates and send is requested
			chatPanelMessageUpdater.cancelMessageEditing();

			try {
				// Expansion happens before the Message is built. For the first message it may also
				// append document type and selection blocks.
				userInput = preProcessUserInput(completionActionsManager, documentDetailsProvider,
						isConversationJustStarting, userInput);
				// Captures the current document and selection as context in the model before the
				// request reads it.
				chatModel.addVolatileApplicationContextMetadataIfNeeded(getCurrentDocumentDetailsProvider(),
						getCurrentDocumentSelection());
				Message userMessage = new Message(RoleType.USER, new MessageTextContent(userInput));

				// Once a conversation has been started; calculate the conversation hints; for
				// example updating their state when selecting another document
				if(isConversationJustStarting) {
					// chatModel is already set at this point, so the condition in
					// updateInputAreaHintBasedOnSelection fails and the default placeholder comes
					// back.
					updateInputAreaHintBasedOnSelection(false);
				}

				// The message goes into the model before sendChatMessages reads it, so the request
				// includes it. The null path passed next marks a new response, not a regeneration.
				chatModel.addMessage(userMessage, null);
				chatPanelMessageUpdater.addStartChatMessagesForUserMessage(userMessage);
				sendChatMessages(null, null, null);
			} catch (EditorVariablesExpandException | BadLocationException ex) {
				// Expansion or selection errors are shown as information, and the message is
				// neither stored nor sent.
				PluginWorkspaceProvider.getPluginWorkspace().showInformationMessage(ex.getMessage());
			} catch (OperationCancelledByAiIgnoreException e2) {
				// nothing to do; user informed
			}
		}
	}

	/**
	 * Returns true when clearing may go ahead. That is the case when document-change support is
	 * unavailable, or when the changes manager reports no changes after being asked to show them
	 * for approval.
	 */
	private boolean clearPreviousDocumentVersions() {
		ToolsSessionManager toolsSessionManager = ToolsSessionManagerHolder.getInstance();
		if(toolsSessionManager.isToolsDocumentsChangesSupportAvailable()) {
			toolsSessionManager.getToolsDocumentsChangesManager().showChangesForApproval();
			if(toolsSessionManager.getToolsDocumentsChangesManager().hasChanges()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Customize the USER input area placeholder
	 * 
	 * @param selectionPresent Selection presence.
	 */
	public void updateInputAreaHintBasedOnSelection(boolean selectionPresent) {
		// The selection placeholder is used only before a conversation exists, when the widget
		// exists, a selection is present and access to the current document is allowed. In every
		// other case the default placeholder is used.
		userInputHint = TRANSLATOR.getTranslation("User_input_area_placeholder");
		if(chatModel == null 
				&& userInputTextArea != null 
				&& selectionPresent
				&& canUseSelection(documentDetailsProvider)) {
			userInputHint = TRANSLATOR.getTranslation("User_input_area_with_selection_in_editor_placeholder");
		}
		
		if(userInputTextArea != null) {
			userInputTextArea.setInputHint(userInputHint);
		}
	}

	/**
	 * Expands editor variables in the user text. For the first message, unless the text already
	 * has content-related variables, it appends and expands a block with a document type heading
	 * and, when allowed, a selection heading followed by the selection variable. Example: "Fix
	 * this" becomes "Fix this", a blank line, "#Document type#" with its description, then
	 * "#Selection#" with the expanded selection.
	 */
	private static String preProcessUserInput(DefaultActionInteractorProvider defaultActionInteractorProvider,
			DocumentDetailsProvider documentDetailsProvider, boolean isConversationJustStarting,
			String originalText) throws EditorVariablesExpandException, BadLocationException, OperationCancelledByAiIgnoreException {
		String userInput = EditorVariablesManager.expandEditorVariables(defaultActionInteractorProvider, originalText);
		if (isConversationJustStarting
				&& !EditorVariablesManager.containsContentRelatedEditorVariables(originalText)) {
			// There are no content-related editor variables in the user input
			// We will append document type and selection info to the user input
			try {
				// The two leading newlines separate the appended context from the user's own text.
				StringBuilder toExpand = new StringBuilder("\n\n");
				if (documentDetailsProvider != null) {
					toExpand.append(MessageFormat.format("#Document type#\n{0}",
							ParamsExpander.expandContentTypeDescription(documentDetailsProvider,
									ParamsExpander.CONTENT_TYPE_DESCRIPTION, "XML"))).append("\n");
				}
				if (canUseSelection(documentDetailsProvider)) {
					toExpand.append("#Selection#");
					toExpand.append("\n").append("${selection}");
				}
				
				// Only the appended block is guarded. If it fails, the catch keeps the text
				// already expanded, while errors from the first expansion still reach the caller.
				userInput += EditorVariablesManager.expandEditorVariables(defaultActionInteractorProvider, toExpand.toString());
			} catch (EditorVariablesExpandException e) {
				// We keep the user text as it is.
			}
		}
		return userInput;
	}

	/**
	 * Returns false only when the project RAG helper throws AccessDeniedException for the editor
	 * location. Without a document provider it returns true.
	 */
	private static boolean canUseSelection(DocumentDetailsProvider documentDetailsProvider) {
		boolean canUseSelection = true;
		if (documentDetailsProvider != null) {
			try {
				FunctionsAndRAGHelperProvider
				.getProjectRAGHelper()
				.checkDocumentAccessPermissions(documentDetailsProvider.getEditorLocation(), true, false);
			} catch (AccessDeniedException ex) {
				canUseSelection = false;
			}
		}
		return canUseSelection;
	}

	/**
	 * Order of choice: the explicit regeneration model, then the engine set in the action
	 * parameters, then the engines manager's current engine. Each is reduced with extractModelId.
	 * The result is null when none is available, and it filters the messages sent to the AI.
	 */
	private String resolveCurrentEngineForFiltering(String regenerationModel, AIActionDetails actionToExecute) {
		if (regenerationModel != null) {
			return ModelIdentifierUtil.extractModelId(regenerationModel);
		}
		if (actionToExecute != null
				&& actionToExecute.getParameters() != null
				&& actionToExecute.getParameters().getEngine() != null) {
			return ModelIdentifierUtil.extractModelId(actionToExecute.getParameters().getEngine().getId());
		}

		IEnginesManager enginesManager = EnginesManagerProvider.getInstance().getEnginesManager();
		ModelDescriptor descriptor = (enginesManager != null) ? enginesManager.getCurrentEngineDescriptor() : null;
		return (descriptor != null) ? ModelIdentifierUtil.extractModelId(descriptor.getId()) : null;
	}

	@Override
	public void sendChatMessages(List<Integer> pathToNode, Message additionalMessage, String regenerationModel) {
		this.pathToNode = pathToNode;

		// Create a holder to accumulate chunk data
		AtomicReference<CompletionResponse> accumulatedResponseRef = new AtomicReference<>();
		// Errors can be added from the stream callback, from the worker's catch and from the Stop
		// handler on the UI thread, and done reads them, so a concurrent list is used.
		List<Throwable> exceptions = new CopyOnWriteArrayList<>();

		String currentEngineForFiltering = resolveCurrentEngineForFiltering(regenerationModel, chatModel.getActionDetails());
		// One-element arrays let the anonymous classes read a value that is assigned after they
		// are created.
		ChatToolsExecutorListener[] chatToolsExecutorListener = new ChatToolsExecutorListener[1];
		if(aiCompletionProvider instanceof ToolsExecutionCapability) {
			chatToolsExecutorListener[0] = new ChatToolsExecutorListener(this, actionInteractor);

			aiCompletionProvider.setToolsExecutorListener(chatToolsExecutorListener[0]);
		}
		
		// Filled in doInBackground and read by process and done. It stays null if the request
		// fails before the stream starts.
		ResponseParser[] parser = new ResponseParser[1];
		SwingWorker<Optional<String>, String> swingWorker = new SwingWorker<>() {

			@Override
			protected Optional<String> doInBackground() {
				try {
					boolean isRegenerateResponse = pathToNode != null;

					// Messages are ordered with the model's initial messages first, followed by
					// the conversation messages.
					List<Message> inputMessages = new ArrayList<>(chatModel.getInitialMessages());

					List<MessageNode> chatMessages = isRegenerateResponse
							? chatModel.getAIConversationMessageNodes(pathToNode)
									: chatModel.getAIConversationMessageNodes();

					if (isRegenerateResponse) {
						// Even if we are regenerating the answer; we should add the new changes that
						// were made to the document
						chatModel.addVolatileApplicationContextMetadataIfNeeded(getCurrentDocumentDetailsProvider(),
								getCurrentDocumentSelection());
						// Fetched again after the volatile metadata is added, so the list reflects
						// it. removeLastAssistantMessage is then applied to the list before it is
						// extracted.
						chatMessages = chatModel.getAIConversationMessageNodes(pathToNode);
						ChatCommonUtil.removeLastAssistantMessage(pathToNode, chatMessages , chatModel);
					}

					inputMessages.addAll(ChatCommonUtil.extractMessageToSendToAI(chatMessages , currentEngineForFiltering));

					Map<String, String> actionParameters = chatModel.getActionParameters();
					// Adjusts the action parameters for the regeneration model when this is a
					// regeneration.
					actionParameters = ChatCommonUtil.createActionParamsForRegeneration(regenerationModel, isRegenerateResponse, actionParameters);

					AICompletionStreamResponse aiCompletionResponse =
							aiCompletionProvider.executeActionIncremental(chatModel.getActionDetails(), inputMessages, actionParameters);

					// Chunks reach the parser only through process on the event thread. The parser
					// writes its output back through this panel.
					parser[0] = new ResponseParser(aiCompletionResponse.isShouldBeStructuredResponse(), ChatPanel.this);

					// blockingSubscribe holds the worker thread until the stream completes or
					// fails, so doInBackground returns only after every chunk has been handled.
					aiCompletionResponse.getResponseContent().blockingSubscribe(
							chunkValue -> {
								CompletionChunk chunk = (CompletionChunk) chunkValue;
								// Created lazily on the first chunk, so a stream with no chunks
								// leaves the reference null.
								if(accumulatedResponseRef.get() == null) {
									accumulatedResponseRef.set(new CompletionResponse());
								}
								CompletionResponse accResponse = accumulatedResponseRef.get();
								// Update response metadata
								String chunkModel = chunk.getModel();
								// The first model name received wins and is shown once. Later
								// chunks cannot change it.
								if (chunkModel != null && accResponse.getModel() == null) {
									accResponse.setModel(chunkModel);
									showAIAssistantModel(chunkModel);
								}

								CompletionMessage accMessage = CompletionResponseUtil.getOrInitFirstChoiceMessage(accResponse);

								if (chunk.getChoices() != null && !chunk.getChoices().isEmpty()) {
									CompletionMessage chunkMsg = chunk.getChoices().get(0).getMessage();
									if (chunkMsg != null) {
										// Accumulate reasoning data
										if (chunkMsg.getExtraContent() != null || chunkMsg.getReasoning() != null) {
											CompletionResponseUtil.mergeReasoningInCompletionMessageChunk(accMessage, chunkMsg);
										}
									}
								}

								// A chunk with tool calls resets the accumulated text and
								// reasoning, so the final text holds only content from that chunk
								// onward.
								if (CompletionResponseUtil.hasToolCalls(chunk)) {
									accMessage.setContent("");
									accMessage.setReasoning(null);
								}

								String content = CompletionResponseUtil.getCompletion(chunk);
								if (content != null) {
									CompletionResponseUtil.appendCompletionText(accMessage, content);
									// publish hands the text to process on the event thread, where
									// several chunks may arrive together in one batch.
									publish(content); // Push chunk to UI
								}
							},
							errorValue -> {
								Throwable t = (Throwable) errorValue;
								// An interruption restores the thread's interrupt flag and is not
								// recorded. Any other stream error is logged and collected for
								// handleStreamResult.
								if (t instanceof InterruptedException) {
									Thread.currentThread().interrupt();
								} else {
									log.warn(t.getMessage(), t);
									exceptions.add(t);
								}
							});
				} catch (Throwable e) {
					log.error(e.getMessage(), e);
					// Don't record a stop requested by the user as an error
					if (!PositronErrorsUtil.isStoppedByUser(e)) {
						exceptions.add(e);
					}
				}

				// done does not use this value; it reads accumulatedResponseRef directly.
				return Optional.of(CompletionResponseUtil.getCompletion(accumulatedResponseRef.get()));
			}

			@Override
			protected void process(List<String> chunks) {
				// process() runs on EDT.
				for (String chunk : chunks) {
					if (chunk != null && !chunk.isEmpty()) {
						parser[0].addNewChunk(chunk);
					}
				}
			}

			@Override
			protected void done() {
				// The parser is null when the request failed before the stream was opened, so
				// completionEnd runs only if parsing started.
				if (parser.length > 0 && parser[0] != null) {
					parser[0].completionEnd();
				}
				if(aiCompletionProvider instanceof ToolsExecutionCapability) {
					aiCompletionProvider.removeToolsExecutorListener();
				}

				try {
					CompletionResponse response = accumulatedResponseRef.get();
					// Passes the final text, the model name (null when no chunk arrived) and the
					// collected errors to handleStreamResult, which decides between storing the
					// reply and showing a failure.
					PositronServiceUtil.handleStreamResult(CompletionResponseUtil.getCompletion(response), response != null ? response.getModel() : null,
							exceptions, aiCompletionProvider, actionInteractor, ChatPanel.this, null);
				} finally {
					// In finally, so the busy state is cleared and New chat and history are
					// enabled again even if result handling throws.
					notifyActionStopped();
					newChatAction.setEnabled(true);
					setEnableHistory(true);
				}
			}
		};

		// Clears the input, marks the panel busy and locks editing, new chat and history before
		// the worker starts.
		userInputTextArea.getWidget().setText("");

		isRequestBeingProcessed = true;
		newChatAction.setEnabled(false);
		setEnableHistory(false);
		chatPanelMessageUpdater.setMessageEditingState(false);

		progressActionInteractor = new ProgressActionInteractor() {

			@Override
			public void stopProgressAction() {
			    // Records StoppedByUserException so the result handler sees the stop, then cancels
			    // the worker with interruption.
			    exceptions.add(new StoppedByUserException());
				swingWorker.cancel(true);
				// Mark the current tool execution as stopped for the user when clicking on the
				// stop button
				if(chatToolsExecutorListener != null && chatToolsExecutorListener[0] != null) {
					chatToolsExecutorListener[0].stop();
				}
			}
		};

		updateInputAreaButtons();

		// Started only after the UI state and the Stop handler are in place.
		swingWorker.execute();
	}

	/**
	 * Looks up the chat pseudo-action by its ID and throws ExecutionException if it is absent. It
	 * expands the action's parameters against the current document provider, which may be null,
	 * and snapshots the document context into the new model.
	 */
	private ChatModel createChatMessageModelForUserInitiative() throws ExecutionException {
		AIActionDetails actionDetails = completionActionsManager.getPseudoActionDetailsByID("pseudoaction.chat.message.agent");
		if (actionDetails == null) {
			throw new ExecutionException("The chat message action is unavailable.", new Exception());
		}
		Map<String, String> params = ParamsExpander.expandParams(null, actionDetails.getExpandParams(),
				documentDetailsProvider);
		ChatModel model = new ChatModel(actionDetails, params);
		model.initializeVolatileApplicationContextSnapshot(getCurrentDocumentDetailsProvider(), getCurrentDocumentSelection());
		return model;
	}

	@Override
	public void disableUserInput() {
		isRequestBeingProcessed = true;
		updateInputAreaButtons();
	}

	@Override
	public void enableUserInput() {
		isRequestBeingProcessed = false;
		updateInputAreaButtons();
	}

	/**
	 * syncExec lets worker threads call this. On the display thread it runs at once. When busy,
	 * Stop is enabled; when idle, Send is enabled only for non-blank input.
	 */
	private void updateInputAreaButtons() {
		Display.getDefault().syncExec(() -> {
			if(isRequestBeingProcessed) {
				sendStopButton.setText(TRANSLATOR.getTranslation("Stop"));
				sendStopButton.setEnabled(true);
			} else {
				sendStopButton.setText(TRANSLATOR.getTranslation("Send"));
				sendStopButton.setEnabled(hasUserProvidedInput());
			}
		});
	}

	private boolean hasUserProvidedInput() {
		return !userInputTextArea.getWidget().getText().trim().isEmpty();
	}

	@Override
	public void setUserInput(String userInput) {
		if(!isVisible()) {
			showView(true);
		} else {
			userInputTextArea.getWidget().setFocus();
		}
		
		userInputTextArea.getWidget().setText(userInput);
	}

	public void showView(boolean focusUserInput) {
		positronAssistantPanel.getViewSite().getPage().activate(positronAssistantPanel);
		if(focusUserInput) {
			userInputTextArea.getWidget().setFocus();
		}
	}
	
	@Override
	public boolean setFocus() {
		return userInputTextArea.getWidget().setFocus();
	}
	
	/**
	 * On the display thread: clears the busy flag and, if asked, clears the chat first. Unless the
	 * request was cancelled, it removes an empty response card. It then shows the message and
	 * re-enables the controls afterwards.
	 */
	public void showMessageForNotSuccessfulAction(String message, boolean wasCancelled, boolean shouldAllowRetry, boolean shouldStartNewChat, Map<String, String> links) {
		Display.getDefault().syncExec(() -> {
			isRequestBeingProcessed = false;
			
			if(shouldStartNewChat) {
				clearChat();
			}

			log.info("Not Working: " + message);
			if(!wasCancelled) {
				
				// A response card that already has partial text is kept, so the user can see what
				// arrived before the failure.
				if(!chatPanelMessageUpdater.hasTextInCurrentMessage()) {
					removeChatMessageForCurentResponseChunks();
				}
			}
			
			chatPanelMessageUpdater.showMessageForNotSuccessfulAction(message, wasCancelled, shouldAllowRetry, links);
			
			// Deferred until the current display work finishes, so the view is shown and editing
			// unlocked after the failure card is in place.
			Display.getDefault().asyncExec(() -> {
				showView(true);
				
				newChatAction.setEnabled(true);
				setEnableHistory(true);
				chatPanelMessageUpdater.setMessageEditingState(true);
			});
		});
	}

	@Override
	public void startChatForAction(AIActionDetails actionDetails, Map<String, String> actionParameters,
			List<Message> requestMessages, boolean isShowSideView) {
		// Delegates with a null start message.
		startChatForAction(actionDetails, actionParameters, requestMessages, null, isShowSideView);
	}

	/**
	 * Replaces any current chat with a new model for the action. It marks a request as running, so
	 * the button shows Stop and editing is blocked until the action ends. A chat that cannot be
	 * cleared because of pending document changes is kept.
	 */
	public void startChatForAction(AIActionDetails actionDetails, Map<String, String> actionParameters,
			List<Message> requestMessages, String imposedStartMessage, boolean isShowSideView) {
		Display.getDefault().syncExec(() -> {
			// Synchronize with the display thread
			if(!isVisible() && isShowSideView) {
				showView(false);
			}

			// When pending document changes block clearing, it returns without replacing the model
			// or changing the busy state.
			if(!clearChat()) {
				return;
			}

			actionsAndConvesationPanel.showConversationPanel();
			chatModel = new ChatModel(actionDetails, actionParameters);
			// Clear any previous volatile application context snapshots if any
			chatModel.initializeVolatileApplicationContextSnapshot(getCurrentDocumentDetailsProvider(), getCurrentDocumentSelection());
			// Marks the panel busy so the button shows Stop, and history and message editing stay
			// locked until the action ends.
			isRequestBeingProcessed = true;
			setEnableHistory(false);

			// When an action is executed; we can stop the action conversation; so update
			// the UI
			updateInputAreaButtons();
			chatPanelMessageUpdater.setMessageEditingState(false);
			chatPanelMessageUpdater.addStartChatMessagesForAction(actionDetails, actionParameters, requestMessages);
		});
	}

	/**
	 * Clear the chat.
	 * 
	 * @return <code>false</code> if the chat was kept because document changes are still pending.
	 */
	public boolean clearChat() {
		// Set first and reset in finally, so isClearingChat reports true during the approval check
		// and the reset that follows.
		isClearingChat = true;
		try {

			if(!clearPreviousDocumentVersions()) {
				return false;
			}

			// New chat is disabled because an empty chat has nothing to clear, while history
			// becomes selectable again.
			newChatAction.setEnabled(false);
			setEnableHistory(true);

			// Resetting model, interactor and path makes the next message create a new model and
			// start as a new conversation.
			chatModel = null;
			actionInteractor = null;
			pathToNode = null;
			// With actionInteractor now null, the editor variables drop-down becomes enabled again
			// if the input widget is enabled.
			updateEditorVarsWidgetEnablingState();

			actionsAndConvesationPanel.clearConversationsPanel();
			actionsAndConvesationPanel.showActionsPanel();
			return true;
		} finally {
			isClearingChat = false;
		}
	}

	public boolean isClearingChat() {
		return isClearingChat;
	}

	@Override
	public void actionsReloaded() {
		// Reload notifications may arrive from any thread, so the action panel refresh is posted
		// to the display thread.
		Display.getDefault().asyncExec(actionsAndConvesationPanel::updateActionPanel);
	}

	private void updateEditorVarsWidgetEnablingState() {
		// The disposed check keeps calls made after the view closed from touching a dead widget.
		if(!userInputTextArea.getWidget().isDisposed()) {
			editorVarsPopup.setEnabled(userInputTextArea.getWidget().isEnabled() && actionInteractor == null);
		}
	}

	@Override
	public void storeAIAssistantMessage(ActionInteractor actionInteractor, String model, Message message, boolean isIncomplete) {
		// Delegates without token usage information.
		storeAIAssistantMessage(actionInteractor, model, message, isIncomplete, null);
	}

	public void storeAIAssistantMessage(ActionInteractor actionInteractor, String model, Message message,
			boolean isIncomplete, TokensUsageInfo responseUsage) {

		this.actionInteractor = actionInteractor;

		// A path set by a regeneration makes this edit that node and refresh the response
		// navigation. Otherwise the reply is appended as a new message.
		if (pathToNode != null) {
			chatModel.editMessage(pathToNode, message, model);
			chatPanelMessageUpdater.updateResponseNavigationWidget();
		} else {
			chatModel.addMessage(message, model);
		}
		
		if(responseUsage != null) {
			// Usage is attached to the last node on the model's current index path, which is the
			// reply just stored.
			chatModel.getLastMessageNodeInPath(chatModel.getMessagesIndexPath()).setTokensUsage(responseUsage);
		}

		// The model is added to history after each reply, so the history follows the conversation
		// as it grows.
		historyComponent.addHistoryObject(chatModel);

		isRequestBeingProcessed = false;

		chatPanelMessageUpdater.markAssistantChunksAsFinished(actionInteractor, message, isIncomplete);

		// UI re-enabling is deferred to the display thread. Only afterwards may the reply update
		// the document, if its action requires it.
		Display.getDefault().asyncExec(() -> {
			showView(true);

			newChatAction.setEnabled(true);
			setEnableHistory(true);
			chatPanelMessageUpdater.setMessageEditingState(true);

			updateEditorVarsWidgetEnablingState();
			chatPanelMessageUpdater.automaticallyUpdateDocumentIfActionImposedIt(actionInteractor);
		});
	}

	private void setEnableHistory(boolean enabled) {
		historyComponent.setEnabled(enabled);
	}

	/**
	 * Called from done on the event thread. It clears the busy flag, ends the response state in
	 * the updater, unlocks editing and restores the Send button.
	 */
	public void notifyActionStopped() {
		isRequestBeingProcessed = false;
		chatPanelMessageUpdater.notifyActionStopped();

		chatPanelMessageUpdater.setMessageEditingState(true);

		updateInputAreaButtons();
	}

	public void setCurrentActionProgressInteractor(ProgressActionInteractor progressActionInteractor) {
		this.progressActionInteractor = progressActionInteractor;
	}

	/**
	 * Must be called before any message is sent, because it creates chatPanelMessageUpdater. It
	 * loads saved chats into history, links the action panel and registers this panel for action
	 * reload events. layout() then recomputes the sizes.
	 */
	public void setCompletionActionsManager(CompletionActionsManager completionActionsManager) {
		this.completionActionsManager = completionActionsManager;
		ChatHistoryOptionsManager.load().forEach(h -> historyComponent.addHistoryObject(h, false));

		chatPanelMessageUpdater = new ChatPanelMessageUpdater(actionsAndConvesationPanel.getMessagesComposite(), this, this);

		actionsAndConvesationPanel.setCompletionActionsManager(completionActionsManager);
		completionActionsManager.addReloadActionListener(this);

		layout();
	}

	public void showReasoningChunk(String chunk) {
		// Not supported for chat
		// TODO
	}

	@Override
	public void showAIAssistantChunkMessage(String messageChunk) {
		chatPanelMessageUpdater.addAssistantChunkMessage(messageChunk);
	}

	@Override
	public void showAIAssistantCodeChunk(String codeblockName, String messageChunk) {
		// Code and text sections are shown with prefixes. For example, a code chunk "foo" becomes
		// "[code]: foo", and a text chunk "bar" becomes "[text]: bar".
		chatPanelMessageUpdater.addAssistantChunkMessage("[code]: " + messageChunk);
	}

	@Override
	public void showAIAssistantTextChunk(String textSectionName, String messageChunk) {
		chatPanelMessageUpdater.addAssistantChunkMessage("[text]: " + messageChunk);
	}

	@Override
	public void showFunctionsExecutionStarted(List<CompletionToolCall> toolCalls, String extraInfoToolCall, String model, ActionInteractor actionInteractor) {
		// Wraps the tool calls in one AssistantMessage stored in the model, and passes only the
		// function names to the updater. For example, two calls produce a list of two names.
		AssistantMessage messageWithCalls = new AssistantMessage(toolCalls, extraInfoToolCall);
		chatPanelMessageUpdater.functionsExecutionStarted(
				toolCalls.stream()
				.map(call -> call.getFunction().getName())
				.collect(Collectors.toList()));
		chatPanelMessageUpdater.updateAIModelOnLabel(model);
		chatModel.addToolCallsMessage(messageWithCalls, model);
	}

	@Override
	public void showFunctionExecutionStarted(String toolId, String functionName, String description, String arguments, ActionInteractor actionInteractor) {
		// Shows the function being started, and records its description in the model.
		chatPanelMessageUpdater.updateForFunctionExecutionStarted(functionName, description, arguments);
		chatModel.addToolCallDescription(description);
	}

	/**
	 * Blocks the caller on a yes/no dialog through syncExec. The dialog shows the description, a
	 * blank line, then the arguments. If the panel is disposed, accepted stays false and the call
	 * is rejected. Nothing happens without an interceptor.
	 */
	public void checkExecutionAllowed(String toolId, String name, String description, String arguments, UnsafeFunctionInterceptor interceptor) {
		// Ask the user to approve the execution
		if(interceptor != null) {
			// A one-element array lets the display-thread lambda pass the answer back to this
			// thread.
			boolean[] accepted = new boolean[1];
			Display.getDefault().syncExec(() -> {
				if(!isDisposed()) {
					StringBuilder text = new StringBuilder();
					if(description != null) {
						text.append(description);
					}
					if(arguments != null && !arguments.isEmpty()) {
						text.append("\n\n").append(arguments);
					}
					accepted[0] = MessageDialog.openQuestion(getShell(), name, text.toString());
				}
			});
			interceptor.setAccepted(accepted[0]);
		}
	}

	@Override
	public void showFunctionExecutionFailed(CannotExecuteFunctionException ex) {
		// The failure is shown with its fatal flag and stored as a tool call error in the model.
		chatPanelMessageUpdater.updateForFunctionExecutionFailed(ex.getMessage(), ex.isFatal());
		chatModel.addToolCallError(ex.getMessage());
	}

	@Override
	public void showFunctionExecuted(ToolCallResponseMessage toolCallResponseMessage) {
		// The UI and the model are both updated with the tool's response message.
		chatPanelMessageUpdater.updateWhenFunctionExecuted(toolCallResponseMessage);
		chatModel.addToolCallsResponseMessage(toolCallResponseMessage);
	}

	@Override
	public void showAllFunctionsExecuted() {
		chatPanelMessageUpdater.updateWhenAllFunctionsExecuted();
	}

	@Override
	public void componentAddedToConversationThread() {
		// Nothing to be done
	}

	@Override
	public void clearCurrentResponse() {
		chatPanelMessageUpdater.clearCurrentResponse();
	}

	@Override
	public void removeChatMessageForCurentResponseChunks() {
		chatPanelMessageUpdater.removeChatMessageForCurentResponseChunks();
	}

	@Override
	public void setInitialActionMessages(List<Message> messages) {
		// Needs an existing chatModel; the messages are added to the model's initial messages,
		// which sendChatMessages sends before the conversation.
		chatModel.addInitialMessages(messages);
	}

	@Override
	public ChatModel getChatModel() {
		return chatModel;
	}

	/**
	 * @param documentDetailsProvider The document opened in the XML Editor.
	 */
	public void editorContextChanged(DocumentDetailsProvider documentDetailsProvider) {
		// Stores the new document provider, which preProcessUserInput and
		// createChatMessageModelForUserInitiative later read.
		this.documentDetailsProvider = documentDetailsProvider;
		editorContextChanged();
	}

	/**
	 * actionInteractor is cleared even when the view is closed. After that, the drop-down state
	 * and all action panels are refreshed, and the default interactor is passed only when a
	 * document is open.
	 */
	private void editorContextChanged() {
		actionInteractor = null;
		if(isDisposed()) {
			// The view is closed
			return;
		}
		updateEditorVarsWidgetEnablingState();
		DefaultActionInteractor defaultAction = completionActionsManager.getDefaultActionInteractor();
		ActionPanelUpdater.updateAllActions(defaultAction.isDocumentOpened() ? defaultAction : null, this);
	}

	@Override
	public void showAIAssistantModel(String model) {
		chatPanelMessageUpdater.updateAIModelOnLabel(model);
	}

	@Override
	public DefaultActionInteractor getDefaultActionInteractor() {
		return completionActionsManager.getDefaultActionInteractor();
	}
	
	/**
	 * Replaces a null provider with NoOpenedDocumentDetailsProvider, so the model's context
	 * methods always receive an object.
	 */
	private DocumentDetailsProvider  getCurrentDocumentDetailsProvider() {
		return documentDetailsProvider != null ? documentDetailsProvider : new NoOpenedDocumentDetailsProvider();
	}
	
	private String getCurrentDocumentSelection() {
		try {
			// Returns null when the selection cannot be read or is blocked, and logs the cause
			// only at debug level.
			return getDefaultActionInteractor().getSelectedContent();
		} catch (BadLocationException | OperationCancelledByAiIgnoreException e) {
			log.debug(e.getMessage(), e);
			return null;
		}
	}

	public boolean isRequestBeingProcessed() {
		return isRequestBeingProcessed;
	}

	/**
	 * Runs synchronously on the display thread. New chat stays enabled because a conversation is
	 * now shown. A chat that cannot be cleared because of pending document changes is kept.
	 */
	public void setChatModelAsActiveChat(ChatModel model) {
		// clearChat runs first and may refuse because of pending changes. In that case the given
		// model is not shown.
		Display.getDefault().syncExec(() -> {

			if(!clearChat()) {
				return;
			}

			chatModel = model;

			chatPanelMessageUpdater.setModel(model);
			// Re-enabled because clearChat disabled it, and a conversation is now on screen.
			newChatAction.setEnabled(true);
			actionsAndConvesationPanel.showConversationPanel();
		});
	}

	public void updateCompletionDetailsProvider(AICompletionDetailsProvider completionDetailsProvider) {
		// Replaces the provider used by later requests. A request already running keeps the
		// provider it started with.
		this.aiCompletionProvider = completionDetailsProvider;
	}

	@Override
	public void setChatPanelMessagesVisibilityListener(ChatPanelMessagesVisibilityListener listener) {
		actionsAndConvesationPanel.setChatPanelMessagesVisibilityListener(listener);
	}

	@Override
	public void importChat(ChatModel model) {
		// A null model is ignored. Otherwise the model is activated and added to history.
		// historyObjectSelected then posts a second switch to the same model on the display
		// thread.
		if(model != null) {
			setChatModelAsActiveChat(model);
			historyComponent.addHistoryObject(model, true);
			historyComponent.historyObjectSelected(model);
		}
	}

	@Override
	public String showValidationErrors(String validationJson) {
		// TODO
		return "";
	}

	@Override
	public void notifyValidationCorrectionInProgress() {
		// TODO
	}

	@Override
	public void notifyValidationCorrectionCompleted(boolean success) {
		// TODO
	}

	@Override
	public void notifyValidationCorrectionAborted(String textToNotify) {
		// TODO
	}

	@Override
	public String getCurrentMessageContentId() {
		// TODO
		return "";
	}

	@Override
	public int countTrailingValidationMessages() {
		// TODO
		return 0;
	}

	public void startCorrectionMessage(ProgressActionInteractor progressActionInteractor) {
		// TODO
	}

	public void showCorrectionMessageChunk(String correctedContentChunk) {
		// TODO
	}

	public void finishCorrectingContentRange(String correctedContent, List<Throwable> errors, int startOffset,
			int endOffset, boolean isForAppliendContent) {
		// TODO
	}

	@Override
	public void showCorrectedContentRange(String content, int rangeStart, int rangeEnd) {
		finishCorrectingContentRange(content, new ArrayList<>(), rangeStart, rangeEnd, false);
	}

	@Override
	public void showCorrectedDocument(String content, String documentUrl) {
		finishCorrectingDocument(content, new ArrayList<>(), documentUrl, false);
	}

	public void finishCorrectingDocument(String correctedContent, List<Throwable> errors, String documentUrl,
			boolean isForAppliendContent) {
		// TODO
	}

	public void setSelectedChatMode(String chatModeId) {
		// TODO
	}

	/**
	 * The message is shown first and stored afterwards.
	 */
	public void showAndStoreUserMessage(Message message) {
		showMessage(message);
		storeMessage(message);
	}

	public void showMessage(Message message) {
		// TODO
	}

	public void storeMessage(Message message) {
		// TODO
	}

	public void showSensitiveContentMasking(SensitiveContentMaskingInfo maskingInfo) {
		// TODO
	}

	public void forceScrollToBottomNow() {
		// TODO
	}
	
	public DocumentDetailsProvider getDocumentDetailsProvider() {
		return documentDetailsProvider;
	}

}
