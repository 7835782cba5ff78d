package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.api.connector.dto.AssistantMessage;
import com.valtevik.positron.api.connector.dto.CompletionToolCall;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageContent;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;
import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.actions.DefaultActionInteractor;
import com.valtevik.positron.core.auth.BrowserOpener;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.eclipse.chat.actions.ActionPanelUpdater;
import com.valtevik.positron.eclipse.utils.CompositeInsideScroll;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.LinkLabel;
import com.valtevik.positron.eclipse.utils.LinkOpener;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.plugin.chat.ChatMessage;
import com.valtevik.positron.plugin.chat.ChatMessageNavigationLevel;
import com.valtevik.positron.plugin.chat.ChatMessageResponseWithActionsPanelInterface;
import com.valtevik.positron.plugin.chat.ChatMessageSender;
import com.valtevik.positron.plugin.chat.ChatModel;
import com.valtevik.positron.plugin.chat.ChatScrollUpdater;
import com.valtevik.positron.plugin.chat.GenericTranslationChatStartMessage;
import com.valtevik.positron.plugin.chat.MessageUpdater;
import com.valtevik.positron.plugin.chat.actions.BranchNavigator;
import com.valtevik.positron.plugin.chat.history.MessageNode;
import com.valtevik.positron.plugin.chat.history.MetadataMessageNode;
import com.valtevik.positron.plugin.chat.history.ToolCallInfo;
import com.valtevik.positron.plugin.chat.history.ToolsMessageNode;
import com.valtevik.positron.plugin.chat.ChatUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.text.BadLocationException;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Updates the chat messages panel according to the chat model and the received responses.
 */
@Slf4j
public class ChatPanelMessageUpdater implements MessageUpdater {
	/**
	 * Panel used to keep the messages.
	 */
	private CompositeInsideScroll messagesPanel;
	
	/**
	 * The panel used to display the last message interacted with.
	 */
	private CurrentMessagePanel lastMessageInUpdatePanel;
	
	/**
	 * Response panel.
	 */
	private ResponseMessagePanel responseMessagePanel;

	/**
	 * The object needed to send a chat message to the endpoint.
	 */
	private ChatMessageSender chatSender;
	
	/**
	 * Passed to every chunk append so the chat scrolls while text arrives.
	 */
	private ChatScrollUpdater chatScrollUpdater;

	private BrowserOpener browserOpener = new BrowserOpener();

	private Image retryImage;

	/**
	 * Constructor.
	 * 
	 * @param messagesPanel            Panel to keep the messages.
	 * @param chatMessageSender        The object needed to send a chat message to the endpoint.
	 * @param chatScrollUpdater        Used to scroll the chat while chunks are appended.
	 */
	public ChatPanelMessageUpdater(CompositeInsideScroll messagesPanel, ChatMessageSender chatMessageSender, ChatScrollUpdater chatScrollUpdater) {
		this.messagesPanel = messagesPanel;
		this.chatSender = chatMessageSender;
		this.chatScrollUpdater = chatScrollUpdater;
		// One image is created per updater and shared by all retry buttons.
		retryImage = IconsLoader.loadIcon("/images/Refresh16.png").createImage();
		messagesPanel.addDisposeListener(e -> retryImage.dispose());
	}

	@Override
	public void submitEditedMessage(ChatMessageResponseWithActionsPanelInterface messagePanel, String newText) {
		ChatModel chatModel = chatSender.getChatModel();

		// Trimming first gives the path to the edited node and removes the old panels; the new
		// user and assistant panels are then added at the end.
		List<Integer> currentIndexListToLastElem = trimConversation(messagePanel);

		Message editedMessage = new Message(RoleType.USER, new MessageTextContent(newText));
		chatModel.editMessage(currentIndexListToLastElem, editedMessage, null);

		// This uses syncExec, so the new panels exist before sending starts and the incoming
		// chunks have a target.
		addStartChatMessagesForUserMessage(editedMessage);

		chatSender.sendChatMessages(null, null, null);
	}

	/**
	 * Remove the message nodes starting with the last element in the current branch
	 * and removes all the GUI panels starting from the provided message panel.
	 *
	 * @param currentResponse The message panel from where we will trim the
	 *                        conversation.
	 * @return the index path to the last element in the trimmed conversation.
	 */
	private List<Integer> trimConversation(ChatMessageResponseWithActionsPanelInterface currentResponse) {
		// Find the position of the panel of the response in the list of panels.
		// This is the panel from which we will delete the messages further.
		int editedComponentVisualIndex = findMessagePanelIndex((Control) currentResponse, messagesPanel);

		// The current branch index path to the last element.
		ChatModel chatModel = chatSender.getChatModel();
		List<Integer> currentIndexListToLastElem = chatModel.getMessagesIndexPath();
		// Drops the path entries deeper than the model level of the panel, so the path ends at the
		// node being replaced. Example: path [0, 1, 0, 2], visual index 3 and one initial message
		// keep entries 0 to 2, giving [0, 1, 0].
		for (int i = currentIndexListToLastElem.size() - 1; i > editedComponentVisualIndex - chatModel.getInitialMessages().size(); i--) {
			currentIndexListToLastElem.remove(i);
		}

		// Runs after the index lookup, because that lookup needs the panels that are disposed
		// here.
		trimMessagesUpToIndex(editedComponentVisualIndex);

		return currentIndexListToLastElem;
	}

	/**
	 * Finds the index of the message panel in the provided chat.
	 * 
	 * @param messagePanel Panel to find.
	 * 
	 * @return the edited component index.
	 */
	private static int findMessagePanelIndex(Control messagePanel, Composite messagesPanel) {
		// Find the position of the panel of the response in the list of panels.
		// This is the panel from which we will delete the messages further.
		// Error messages do not appear in the chat model -> decrement the counter.
		int errorPanelsEncountered = 0;
		// Error panels have no node in the chat model, so each one met before the target, or the
		// target itself, is subtracted from its child position. Example: children user, error,
		// assistant with the assistant as target give 2 - 1 = 1. If the panel is not found, the
		// result is the child count minus all error panels.
		Control[] components = messagesPanel.getChildren();
		int editedComponentIndex = 0;
		for (; editedComponentIndex < components.length; editedComponentIndex++) {
			Control component = components[editedComponentIndex];
			// Only composites are compared; any other control still counts in the position.
			if (component instanceof Composite panel) {
				if (component instanceof ErrorMessagePanel) {
					errorPanelsEncountered++;
				}

				if (panel == messagePanel) {
					break;
				}
			}
		}
		return editedComponentIndex - errorPanelsEncountered;
	}

	/**
	 * Removes all the message panels starting from the given level.
	 * 
	 * @param index Message panel level.
	 */
	private void trimMessagesUpToIndex(int index) {
		Control[] children = messagesPanel.getChildren();
		// Walks the child array taken before any dispose, from the end down to the index
		// inclusive, so removals do not shift the positions still to visit. An index at or past
		// the child count removes nothing.
		for (int i = children.length - 1; i >= index; i--) {
			children[i].dispose();
		}
	}

	@Override
	public void selectSiblingMessage(ChatMessageResponseWithActionsPanelInterface messagePanel, boolean toNextMessage) {
		// syncExec makes the caller wait until the panels are rebuilt; called from the UI thread
		// it runs at once.
		Display.getDefault().syncExec(() -> {

			ChatModel chatModel = chatSender.getChatModel();
			// Computes the level of the panel in the view.
			int conversationLevelFromView = findMessagePanelIndex((Control) messagePanel, messagesPanel);
			// Computes the actual node level in the model.
			// The panel hierarchy is different from the model - actions have an initial message not visible in both model and panel.
			int levelInModel = conversationLevelFromView - chatModel.getInitialMessages().size();
			List<Integer> siblingIndexPath = computeIndexPathForSibling(chatModel.getMessagesIndexPath(), levelInModel, toNextMessage);

			boolean conversationAvailableFor = chatModel
					.isConversationAvailableFor(siblingIndexPath);
			// When no sibling exists in that direction, the panels are left as they are.
			if (conversationAvailableFor) {
				// First trim the panels.
				trimMessagesUpToIndex(conversationLevelFromView);
				// Then compute the conversation path.
				// Returns all the history for the given index sequence.
				List<MessageNode> chatMessages = chatModel.findRightMostConversationFor(siblingIndexPath);
				// Creates the GUI panels according to the given model.
				createChatMessagePanels(levelInModel, chatMessages);

				// Schedule scrolling to the new message panel at the same position.
				Control[] newChildren = messagesPanel.getChildren();
				if (conversationLevelFromView >= 0 && conversationLevelFromView < newChildren.length
						&& newChildren[conversationLevelFromView] instanceof Composite newPanel) {
					Display.getDefault().asyncExec(() -> SWTUtils.scrollToVisible(newPanel));
				}
			}

		});
	}

	/**
	 * Create chat message panels starting from a provided level.
	 * 
	 * @param level         The level from where to start
	 * @param chatMessages  The messages history.
	 */
	private void createChatMessagePanels(int level, List<MessageNode> chatMessages) {
		// When called from the UI thread, as from selectSiblingMessage and setModel, the runnable
		// runs directly. Panels start at the given index of the full conversation list, so earlier
		// messages keep their existing panels. Metadata nodes get no panel.
		Display.getDefault().syncExec(() -> {

			for (int i = level; i < chatMessages.size(); i++) {
				MessageNode messageNode = chatMessages.get(i);
				if (messageNode instanceof ToolsMessageNode) {
					addToolMessageToConversationGUI((ToolsMessageNode)messageNode, messageNode.getEngine());
				} else if (!(messageNode instanceof MetadataMessageNode)) {
					Message message = messageNode.getMessage();
					// Passed as the first-message flag, which only affects user messages; it is
					// false for every user message, so user messages rebuilt here always get an
					// edit button.
					boolean showEditButton = (i == 0) && message.getRole() != RoleType.USER;
					addNormalMessageToConversationGUI(new ChatMessage(message), showEditButton, messageNode.getEngine());
				}
			}
			messagesPanel.forceLayout();
		});
	}

	/**
	 * Creates a GUI panel for a chat message with no function calls.
	 * 
	 * @param chatMessage  The chat message.
	 * @param isFirstMessageForAction Flag set to <code>true</code> indicating that
	 *                                the given chat message is the first one for
	 *                                the performed action. If value is
	 *                                <code>true</code> and there are no other
	 *                                messages, no edit button is displayed.
	 * @param aiModel the AI Model used in that message. It is optional.
	 */
	private void addNormalMessageToConversationGUI(ChatMessage chatMessage, boolean isFirstMessageForAction, String aiModel) {
		Message message = chatMessage.getMessage();

		RoleType messageRole = message.getRole();
		Composite currentMessagePanel = null;
		// It is editable based on the message role and if it is the first message for the
		// action.
		// If we have the case of the first message for a new chat then we do not create
		// an edit button.
		boolean shoudCreateEditButton = messageRole == RoleType.USER && (!isFirstMessageForAction || messagesPanel.getChildren().length > 0);
		if (shoudCreateEditButton) {
			currentMessagePanel = new EditableMessagePanel(messagesPanel, chatMessage, this);
			((EditableMessagePanel) currentMessagePanel).setEditableMessageToolbarEnabled(true);
		} else if (messageRole == RoleType.ASSISTANT && chatMessage.getType() == ChatMessage.MessageType.NORMAL) {
			final CurrentMessagePanel panel = new CurrentMessagePanel(messagesPanel, Optional.ofNullable(aiModel));
			// This panel becomes the target of later chunks, progress and model updates;
			// lastMessageInUpdatePanel is not changed here.
			responseMessagePanel = panel.getResponseMessagePanel();
			responseMessagePanel.setBranchNavigator(new BranchNavigator() {
				
				@Override
				public void right() {
					selectSiblingMessage(panel, true);
				}
				
				@Override
				public void left() {
					selectSiblingMessage(panel, false);
				}
			});
			
			currentMessagePanel = panel;
			
			// The panel is already a child of messagesPanel, so its position can be found to
			// compute the navigation level.
			ChatMessageNavigationLevel computeNavigationLevel = computeNavigationLevel((ChatMessageResponseWithActionsPanel) currentMessagePanel);
			responseMessagePanel.updateUiForLevels(computeNavigationLevel);
			
			// Only the first content item is shown, and it must be a MessageTextContent. A message
			// with no content keeps its progress and is not marked finished.
			if (!message.getContent().isEmpty()) {
				String text = ((MessageTextContent) message.getContent().get(0)).getText();
				responseMessagePanel.appendChunk(text, chatScrollUpdater);
				responseMessagePanel.hideAssistantProgress();
				responseMessagePanel.actionFinished();
			}
			updateActionInteractorInternal((ChatMessageResponseWithActionsPanel) currentMessagePanel, message, null);
		} else { // RoleType.SYSTEM/RoleType.USER - edit disabled
			currentMessagePanel = new MessagePanel(messagesPanel, chatMessage, this);	
		}

		Composite finalPanel = currentMessagePanel;
		Display.getDefault().asyncExec(() -> SWTUtils.scrollToVisible(finalPanel));
	}

	private void updateActionInteractorInternal(ChatMessageResponseWithActionsPanel parentPanel, Message message,
			ActionInteractor actionInteractor) {
		if (actionInteractor == null) {
			DefaultActionInteractor defaultInteractor = chatSender.getDefaultActionInteractor();
			// With no interactor given, the default one is used only while a document is open;
			// otherwise null is passed on.
			actionInteractor = defaultInteractor.isDocumentOpened() ? defaultInteractor : null;
		}

		ActionPanelUpdater.updateActionInteractor(
			actionInteractor,
			parentPanel,
			message,
			this, // Message updater
			chatScrollUpdater);
	}

	/**
	 * Creates a GUI panel for a chat response with function calls.
	 * 
	 * @param toolMessageNode  The chat message with tools
	 * @param aiModel the AI Model used in that message. It is optional.
	 */
	private void addToolMessageToConversationGUI(ToolsMessageNode toolMessageNode, String aiModel) {
		CurrentMessagePanel panel = new CurrentMessagePanel(messagesPanel, Optional.ofNullable(aiModel));
		responseMessagePanel = panel.getResponseMessagePanel();
		Message message = toolMessageNode.getMessage();
		if (message instanceof AssistantMessage) {
			AssistantMessage assistantMessage = (AssistantMessage)message;
			List<CompletionToolCall> toolCalls = assistantMessage.getToolCalls();
			addFunctionCallsInResponsePanel(toolCalls.stream().map(f -> f.getFunction().getName()).collect(Collectors.toList()));
			
			if (assistantMessage.getContent() != null) {
				for (MessageContent content : assistantMessage.getContent()) {
					if (content instanceof MessageTextContent) {
						responseMessagePanel.appendChunk(
								((MessageTextContent)content).getText(), chatScrollUpdater);
						responseMessagePanel.appendChunk("\n", chatScrollUpdater);
					}
				}
			}
			
			List<ToolCallInfo> toolCallsInfos = toolMessageNode.getToolCallsInfos();
			int noOfCalls = toolCallsInfos.size();
			// Tool calls and their infos are matched by position, so the info list must not be
			// longer than the tool call list.
			for (int i = 0; i < noOfCalls; i++) {
				CompletionToolCall toolCall = toolCalls.get(i);
				ToolCallInfo toolCallInfo = toolCallsInfos.get(i);
				addFunctionExecutionInResponsePanel(toolCall.getFunction().getName(), toolCallInfo.getToolCallDescription(), toolCall.getFunction().getArguments());
				
				if (toolCallInfo.getToolCallErrorMessage() != null) {
					addFunctionExecutionErrorInResponePanel(toolCallInfo.getToolCallErrorMessage(), false);
				}
				if (toolCallInfo.getToolCallResponsesMessages() != null) {
					addExecutedFunctionInResponsePanel(toolCallInfo.getToolCallResponsesMessages());
				}
			}
			
		}
		// A stored tool message is complete, so progress is hidden and the action is marked
		// finished right away.
		responseMessagePanel.hideAssistantProgress();
		responseMessagePanel.actionFinished();
		
		Display.getDefault().asyncExec(() -> SWTUtils.scrollToVisible(panel));
	}

	/**
	 * Function calls information to add in the response panel.
	 * 
	 * @param functionCalls The functions calls.
	 */
	private void addFunctionCallsInResponsePanel(List<String> functionCalls) {
		responseMessagePanel.showFunctionCallsDetails(functionCalls);
		// Following text starts on a new line, but no line break is added to an empty response.
		if (!responseMessagePanel.getText().isEmpty()) {
			responseMessagePanel.appendChunk("\n", chatScrollUpdater);
		}
	}

	/**
	 * Adds the function execution details.
	 * 
	 * @param functionName the function execution details.
	 * @param description Description of the function's operation.
	 * @param arguments Function's arguments.
	 */
	private void addFunctionExecutionInResponsePanel(String functionName, String description, String arguments) {
		String actualText = responseMessagePanel.getText();
		// A description that already ends the response text is not written again. An empty
		// description always matches, so nothing is appended; the description must not be null.
		if (!actualText.endsWith(description)) {
			if (!actualText.isEmpty()) {
				// Separate the description from the existing text.
				responseMessagePanel.appendChunk("\n", chatScrollUpdater);
			} else {
				responseMessagePanel.appendChunk("", chatScrollUpdater);
			}
			responseMessagePanel.appendChunk(description, chatScrollUpdater);
		}
		responseMessagePanel.addFunctionExecutedStartedDetails(functionName, arguments);
	}

	/**
	 * Adds the function execution details.
	 * 
	 * @param errorMessage the function failing details.
	 * @param isFatalError <code>true</code> to indicate that the error is fatal.
	 */
	private void addFunctionExecutionErrorInResponePanel(String errorMessage, boolean isFatalError) {
		// Fatal errors only go to the error details, not to the response text.
		if (!isFatalError) {
			// Non-fatal errors are also shown in the response text.
			responseMessagePanel.appendChunk("\n", chatScrollUpdater);
			responseMessagePanel.appendChunk("ERROR: " + errorMessage, chatScrollUpdater);
		}
		
		responseMessagePanel.addFunctionCallErrorDetails(errorMessage);
	}
	
	/**
	 * Adds the result of an executed function.
	 * 
	 * @param toolCallResponseMessage the response of the function call.
	 */
	private void addExecutedFunctionInResponsePanel(ToolCallResponseMessage toolCallResponseMessage) {
		StringBuilder result = new StringBuilder();
		List<MessageContent> content = toolCallResponseMessage.getContent();
		for (int i = 0; i < content.size(); i++) {
			MessageContent messageContent = content.get(i);
			if (messageContent instanceof MessageTextContent) {
				// Text items are joined with line breaks; image items are left out of the result.
				if (i > 0) {
					result.append("\n");
				}
				result.append(((MessageTextContent)messageContent).getText());
			}
			// We skip the image message content, not interested.
		}
		
		responseMessagePanel.addFunctionCallResultDetails(result.toString());
	}


	public void updateForFunctionExecutionFailed(String errorMessage, boolean isFatalError) {
		Display.getDefault().asyncExec(() -> addFunctionExecutionErrorInResponePanel(errorMessage, isFatalError));
	}

	/**
	 * Compute the index path for the given sibling index.
	 * 
	 * @param currentIndexPath        The selected sibling index path.
	 * @param conversationLevelInModel Depth where change is needed.
	 * @param toNextMessage           Flag set to <code>true</code> to find the
	 *                                right sibling. Left sibling otherwise.
	 * @return the index path for the selected sibling.
	 */
	private List<Integer> computeIndexPathForSibling(List<Integer> currentIndexPath, int conversationLevelInModel,
			boolean toNextMessage) {
		List<Integer> startPath = new ArrayList<>(currentIndexPath);
		// The sub-list is a view over the copy, so the set below never changes the caller's path.
		// Example: path [0, 2, 1] at level 1 gives [0, 3] for the next sibling and [0, 1] for the
		// previous. The level must be below the path size.
		startPath = startPath.subList(0, conversationLevelInModel + 1);

		Integer val = startPath.get(conversationLevelInModel);
		if (toNextMessage) {
			// The value may go past the last sibling or down to -1; selectSiblingMessage checks
			// the result with isConversationAvailableFor before using it.
			val++;
		} else {
			val--;
		}

		startPath.set(conversationLevelInModel, val);
		return startPath;
	}

	@Override
	public ChatMessageNavigationLevel computeNavigationLevel(ChatMessageResponseWithActionsPanelInterface messagePanel) {
		ChatModel chatModel = chatSender.getChatModel();
		List<Integer> startPath = new ArrayList<>(chatModel.getMessagesIndexPath());

		int conversationLevelFromView = findMessagePanelIndex((Control) messagePanel, messagesPanel);
		int levelInModel = conversationLevelFromView - chatModel.getInitialMessages().size();
		int currentLevel = startPath.get(levelInModel);

		startPath = startPath.subList(0, levelInModel + 1);
		int maxLevel = chatModel.getMaxLevelIndex(startPath);

		// Both values are turned from zero-based into one-based. Example: current index 0 with max
		// index 2 gives (1, 3). The model level of the panel must lie within the current index
		// path.
		return new ChatMessageNavigationLevel(currentLevel + 1, maxLevel + 1);
	}
	
	@Override
	public void regenerateResponse(ChatMessageResponseWithActionsPanelInterface currentResponse, String regenerationModel) {
		// Trimming disposes the panel being regenerated and all panels after it; an empty
		// assistant panel takes their place before the request is sent with the trimmed path.
		List<Integer> currentIndexListToLastElem = trimConversation(currentResponse);
		addEmptyAssistantMessageToConversationGui(regenerationModel);
		
		chatSender.sendChatMessages(currentIndexListToLastElem, null, regenerationModel);
	}
	
	/**
	 * Adds an empty assistant message panel on the UI.
	 */
	private void addEmptyAssistantMessageToConversationGui() {
		addEmptyAssistantMessageToConversationGui(null);
	}

	/**
	 * Adds an empty assistant message panel on the UI.
	 * @param aiModelOptional The AI model shown on the panel. May be <code>null</code>.
	 */
	private void addEmptyAssistantMessageToConversationGui(String aiModelOptional) {
		final CurrentMessagePanel currentMessagePanel = new CurrentMessagePanel(messagesPanel, Optional.ofNullable(aiModelOptional));
		responseMessagePanel = currentMessagePanel.getResponseMessagePanel();
		responseMessagePanel.setBranchNavigator(new BranchNavigator() {
			
			@Override
			public void right() {
				selectSiblingMessage(currentMessagePanel, true);
			}
			
			@Override
			public void left() {
				selectSiblingMessage(currentMessagePanel, false);
			}
		});
		// Later chunks, function details and the navigation update go to this panel.
		lastMessageInUpdatePanel = currentMessagePanel;
		
		Display.getDefault().asyncExec(() -> SWTUtils.scrollToVisible(currentMessagePanel));
	}

	public void cancelMessageEditing() {
		for (Control component : messagesPanel.getChildren()) {
			if (component instanceof EditableMessagePanel) {
				EditableMessagePanel messagePanel = (EditableMessagePanel) component;
				// Only the first panel found in edit mode is cancelled.
				if (messagePanel.isMessageBeingEdited()) {
					messagePanel.cancelEdit();
					break;
				}
			}
		}
	}

	/**
	 * Adds the user message and an empty assistant message.
	 * 
	 * @param userMessage The user message.
	 */
	public void addStartChatMessagesForUserMessage(Message userMessage) {
		Display.getDefault().syncExec(() -> {
			// Updates the user message or the actions labels.
			addNormalMessageToConversationGUI(new ChatMessage(userMessage), false, null);
			
			// Ads an empty panel for the assistant message. Allows loading progress to be shown.
			addEmptyAssistantMessageToConversationGui();
		});
	}
	
	public void addAssistantChunkMessage(String messageChunk) {
		// The field is read when the runnable runs on the UI thread, not when the chunk is
		// received.
		Display.getDefault().asyncExec(() -> responseMessagePanel.appendChunk(messageChunk, chatScrollUpdater));
	}
	
	/**
	 * Enables or disables the toolbar of the editable messages.
	 * 
	 * @param enabled Editable message toolbar button's state.
	 */
	public void setMessageEditingState(boolean enabled) {
		Display.getDefault().syncExec(() -> {
			Control[] components = messagesPanel.getChildren();
			for (Control component : components) {
				if (component instanceof EditableMessagePanel) {
					EditableMessagePanel messagePanel = (EditableMessagePanel) component;
					messagePanel.setEditableMessageToolbarEnabled(enabled);
				}
			}
		});
	}
	
	/**
	 * @return <code>true</code> if the current message panel has some text in it.
	 */
	public boolean hasTextInCurrentMessage() {
		// A response holding only whitespace counts as having no text.
		return responseMessagePanel != null && !responseMessagePanel.getText().isBlank();
	}

	/**
	 * Hides the assistant progress and shows the given message in a new panel.
	 * 
	 * @param errorMessage      Error message
	 * @param wasCancelled      Flag set to <code>true</code> if the progress was
	 *                          stopped due to user cancel.
	 * @param shouldAllowRetry  Flag set to <code>true</code> to allow retry at
	 *                          error.
	 * @param links             Links to show with the message.
	 */
	public void showMessageForNotSuccessfulAction(String errorMessage, boolean wasCancelled,
			boolean shouldAllowRetry, Map<String, String> links) {
		Display.getDefault().asyncExec(() -> {
			// Hide progress.
			if (responseMessagePanel != null) {
				// When no response panel was ever created nothing is hidden, but the message panel
				// is still added.
				responseMessagePanel.hideAssistantProgress();
			}

			addNotSuccessfulMessageToConversationGUI(errorMessage, wasCancelled, shouldAllowRetry, links);		
		});
	}

	/**
	 * Adds a GUI panel for an error during the conversation.
	 * 
	 * @param errorMessage Error message. Plain text for errors or html for links.
	 * @param wasCancelled Flag set to <code>true</code> if the progress was stopped
	 *                     due to user cancel.
	 * @param shouldAllowRetry Flag set to <code>true</code> if the message
	 *                            should have a retry link.
	 * @param links        Links to show with the message.
	 */
	private void addNotSuccessfulMessageToConversationGUI(String errorMessage, boolean wasCancelled,
			boolean shouldAllowRetry, Map<String, String> links) {
		ErrorMessagePanel currentMessagePanel = new ErrorMessagePanel(messagesPanel, new ChatMessage(
				new Message(RoleType.ASSISTANT, new MessageTextContent(errorMessage)),
				wasCancelled ? ChatMessage.MessageType.NORMAL : ChatMessage.MessageType.ERROR), this);
		// The actions row is built only when there is a retry button or at least one link.
		if (shouldAllowRetry || (links != null && !links.isEmpty())) {
			Composite actionsPanel = SWTUtils.createGridComposite(currentMessagePanel, 1, 0);
			if (shouldAllowRetry) {
				addRetryAction(actionsPanel);
			}
			
			if (links != null && !links.isEmpty()) {
				// Links are added in the reverse of the map's iteration order.
				List<Map.Entry<String, String>> reversedList = new ArrayList<>(links.entrySet());
				Collections.reverse(reversedList);
				for (Map.Entry<String, String> link : reversedList)
					new LinkLabel(actionsPanel, link.getKey()) {
						@Override
						public void performAction() {
							new LinkOpener(browserOpener).openLink(link.getValue());
						}
					};
			}
		}
		
		messagesPanel.forceLayout();
		
		Display.getDefault().asyncExec(() -> SWTUtils.scrollToVisible(currentMessagePanel));
	}
	
	/**
	 * Adds a retry button that removes the last panels and sends the messages again.
	 * 
	 * @param actionsPanel Action's panel. Not <code>null</code>.
	 */
	private void addRetryAction(Composite actionsPanel) {
		Button retryBtn = SWTUtils.createPushButtonFlat(actionsPanel, retryImage);
		retryBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		retryBtn.setToolTipText(Translator.getInstance().getTranslation("Retry"));


		// On retry remove the error and send again.
		retryBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Error panel & assistant panel.
				Control[] children = messagesPanel.getChildren();
				// The child array is read before disposing: the last child is the error panel and
				// the one before it is the failed assistant panel. The bounds checks keep a short
				// list from throwing.
				if (children.length > 0) {
					children[children.length - 1].dispose();
				}
				if (children.length > 1) {
					children[children.length - 2].dispose();
				}
				messagesPanel.forceLayout();

				// Will send the same messages.
				Display.getDefault().asyncExec(() -> {
					addEmptyAssistantMessageToConversationGui();

					chatSender.sendChatMessages(null, null, null);
				});
			}
		});
	}

	/**
	 * Adds the chat messages. The previous ones if needed and the assistant message.
	 * 
	 * @param actionDetails The action.
	 * 		
	 * @param requestMessages The previous chat messages before sending new one.
	 */
	public void addStartChatMessagesForAction(AIActionDetails actionDetails, Map<String, String> actionParameters, List<Message> requestMessages) {
		// The display text is built on the calling thread; only the panels are created on the UI
		// thread, asynchronously.
		Message message = constructDisplayMessageForOxygenInitiative(actionDetails, requestMessages);
		
		Display.getDefault().asyncExec(() -> {
			// Add the user kind of action.
			addNormalMessageToConversationGUI(new ChatMessage(message), true, null);

			// Ads an empty panel for the assistant message. Allows loading progress to be shown.
			addEmptyAssistantMessageToConversationGui();
		});
	}

	/**
	 * Constructs the message displayed for an action started by Oxygen.
	 * 
	 * @param actionDetails The action.
	 * @param requestMessages The request messages.
	 * @return the message to display.
	 */
	private Message constructDisplayMessageForOxygenInitiative(AIActionDetails actionDetails,
			List<Message> requestMessages) {
		String messageContent = "";
		String actionID = actionDetails.getId();
		// For the rewrite pseudo-action, the first content item of the first request message is
		// shown, so it must exist and be text.
		if("pseudoaction.copilot.rewrite.content.based.on.instructions".equals(actionID) && requestMessages != null) {
			// Use the text of the first request message.
			MessageTextContent requestTextContent = (MessageTextContent) requestMessages.get(0).getContent().get(0);
			messageContent = requestTextContent.getText();
		} else {
			String shortDesc = actionDetails.getShortDescription();
			// A missing long description becomes an empty string, so the second line is just
			// empty.
			String longDescription = actionDetails.getDescription() == null ? "" : actionDetails.getDescription();
			if("action.translate.to.lang".equals(actionID)) {
				Optional<GenericTranslationChatStartMessage> genericTranslationMsg = ChatUtil.getGenericTranslationChatStartMessage(actionDetails);
				// The translation action swaps in the generic start message texts when one is
				// available.
				if (genericTranslationMsg.isPresent()) {
					GenericTranslationChatStartMessage msgDetails = genericTranslationMsg.get();
					shortDesc = msgDetails.getShortDescription();
					longDescription = msgDetails.getLongDescription();
				}
			}
			messageContent = shortDesc + "\n" + longDescription;
		}
		return new Message(RoleType.USER, new MessageTextContent(messageContent));
	}
	
	public void updateResponseNavigationWidget() {
		// Valid only after an empty assistant panel was added, since lastMessageInUpdatePanel must
		// not be null.
		Display.getDefault().syncExec(() -> responseMessagePanel.updateUiForLevels(computeNavigationLevel(lastMessageInUpdatePanel)));
	}
	
	public void markAssistantChunksAsFinished(ActionInteractor actionInteractor, Message message, boolean isIncomplete) {
		Display.getDefault().asyncExec(() -> { 
			// Hide progress.
			responseMessagePanel.hideAssistantProgress();

			// Action controls go on the panel that received the chunks; a null interactor falls
			// back to the default one.
			updateActionInteractorInternal(lastMessageInUpdatePanel, message, actionInteractor);
		});
	}
	
	public void automaticallyUpdateDocumentIfActionImposedIt(ActionInteractor actionInteractor) {
		// Changes are applied only when the action asks to be performed directly; syncExec makes
		// the caller wait for it.
		if (actionInteractor != null && actionInteractor.isDirectlyPerformAction()) {
			Display.getDefault().syncExec(() -> {
				try {
					String chatMessageContent = lastMessageInUpdatePanel.getChatMessageContent();

					actionInteractor.applyChangesToDocument(chatMessageContent);
				} catch (BadLocationException e) {
					if (log.isDebugEnabled()) {
						log.debug(e.getMessage(), e);
					}
					// The exception is logged only at debug level; the user always gets the error
					// message.
					PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage("Unable to insert content in document.");
				}
			});
		}
	}
	
	public void notifyActionStopped() {
		// The null check runs on the calling thread, before the runnable is queued.
		if (responseMessagePanel != null) {
			Display.getDefault().asyncExec(() -> {
				// Hide progress.
				responseMessagePanel.hideAssistantProgress();
				// But show action finished with the usual stuff.
				responseMessagePanel.actionFinished();
			});
		}
	}
	
	public void functionsExecutionStarted(List<String> functionCalls) {
		Display.getDefault().asyncExec(() -> addFunctionCallsInResponsePanel(functionCalls));
	}
	public void updateAIModelOnLabel(String model) {
		Display.getDefault().asyncExec(() -> responseMessagePanel.updateModel(model));
	}
	
	public void updateForFunctionExecutionStarted(String functionName, String description, String arguments) {
		Display.getDefault().asyncExec(() -> addFunctionExecutionInResponsePanel(functionName, description, arguments));
	}
	
	public void updateWhenFunctionExecuted(ToolCallResponseMessage toolCallResponseMessage) {
		Display.getDefault().asyncExec(() -> addExecutedFunctionInResponsePanel(toolCallResponseMessage));		
	}

	public void updateWhenAllFunctionsExecuted() {
		Display.getDefault().asyncExec(() -> {
			responseMessagePanel.hideAssistantProgress();
			// Once the functions ran, a new empty assistant panel receives the follow-up response.
			addEmptyAssistantMessageToConversationGui();
		});
	}
	
	public void clearCurrentResponse() {
		Display.getDefault().asyncExec(() -> responseMessagePanel.clearResponse());
	}

	public void removeChatMessageForCurentResponseChunks() {
		// Not wrapped in a Display call, so this must be called on the UI thread.
		if (lastMessageInUpdatePanel != null) {
			// Remove the message panel from the message panels.
			lastMessageInUpdatePanel.dispose();
			lastMessageInUpdatePanel = null;
			messagesPanel.forceLayout();
		}
	}
	
	public void setModel(ChatModel newModel) {
		Display.getDefault().syncExec(() -> {
			// Create the new or action messages.
			if (!newModel.isUserInitiative()) {
				Message message = constructDisplayMessageForOxygenInitiative(newModel.getActionDetails(),
						newModel.getInitialMessages());
				addNormalMessageToConversationGUI(new ChatMessage(message), true, null);
			}
			// Create the GUI panels for each message.
			List<MessageNode> chatMessages = newModel.getChatMessages();
			// Builds panels for every node of the model, from the first.
			createChatMessagePanels(0, chatMessages);
			
			messagesPanel.forceLayout();
		});
	}
	
}
