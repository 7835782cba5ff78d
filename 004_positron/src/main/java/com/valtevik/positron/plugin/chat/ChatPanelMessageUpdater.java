package com.valtevik.positron.plugin.chat;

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
import com.valtevik.positron.plugin.chat.actions.ActionPanelUpdater;
import com.valtevik.positron.plugin.chat.actions.BranchNavigator;
import com.valtevik.positron.plugin.chat.actions.ChatResponseActionsPanel;
import com.valtevik.positron.plugin.chat.history.CorrectionMessageNode;
import com.valtevik.positron.plugin.chat.history.MessageNode;
import com.valtevik.positron.plugin.chat.history.ToolCallInfo;
import com.valtevik.positron.plugin.chat.history.ToolsMessageNode;
import com.valtevik.positron.plugin.chat.history.ValidationErrorMessageNode;
import com.valtevik.positron.plugin.ui.LinkLabel;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.LinkOpener;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.Engine;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Updates what is displayed in the chat panel.
 */
public class ChatPanelMessageUpdater implements MessageUpdater {
  private static final Logger log = LoggerFactory.getLogger(ChatPanelMessageUpdater.class);

  /**
   * The messages panel.
   */
  private JPanel messagesPanel;

  /**
   * Chat message sender.
   */
  private ChatMessageSender chatSender;
  /**
   * Layout constraints for the conversation messages.
   */
  private GridBagConstraints conversationMessagesConstraints = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0);
  
  /**
   * The current message used to append tokens.
   */
  private CurrentMessagePanel lastMessageInUpdatePanel;
  
  private ResponseMessagePanel responseMessagePanel;
  /**
   * The last correction panel.
   */
  private ValidationErrorMessagePanel lastValidationErrorPanel;
  /**
   * The browser opener.
   */
  private BrowserOpener browserOpener = new BrowserOpener();
  /**
   * Scroll updater.
   */
  private ChatScrollUpdater chatScrollUpdater;
  /**
   * The currently active panel. 
   */
  private CurrentMessagePanel currentMessagePanel;
  /**
   * The engine selected when an action was executed.
   */
  private Engine actionEngine;
  
  /**
   * The message sent to the assistant when the regenerate button is pressed.
   */
  private static final Message REGENERATE_RESPONSE_MESSAGE = new Message(RoleType.USER, 
  		new MessageTextContent("Regenerate the response, differently if possible, without saying anything else at all."));

  
  /**
   * Create the messages updater
   * 
   * @param messagesPanel Messages panel.
   * @param chatMessageSender Chat sender.
   * @param chatScrollUpdater Chat scroll updater.
   * @param pluginWS Plugin workspace
   */
  public ChatPanelMessageUpdater(JPanel messagesPanel, ChatMessageSender chatMessageSender, ChatScrollUpdater chatScrollUpdater, StandalonePluginWorkspace pluginWS) {
    this.messagesPanel = messagesPanel;
    this.chatSender = chatMessageSender;
    this.chatScrollUpdater = chatScrollUpdater;
  }
  
  /**
   * Adds an empty message panel to the GUI. This panel is used to render the answer
   * received from the model using streaming.
   */
  private void addEmptyAssistantMessageToConversationGui() {
    addEmptyAssistantMessageToConversationGui(null);
  }

  /**
   * Adds an empty message panel to the GUI. This panel is used to render the answer
   * received from the model using streaming.
   * 
   * @param aiModelOptional The AI model, may be <code>null</code>.
   */
  private void addEmptyAssistantMessageToConversationGui(String aiModelOptional) {
    // Only the newest response panel is marked as the current response.
    if(responseMessagePanel != null) {
      // Responses ended
      responseMessagePanel.setCurrentResponse(false);
    }
    // Add an empty response panel in case we use the streaming mode.
    Optional<String> engineModelOptional = Optional.ofNullable(aiModelOptional);
    // The second argument tells whether the previous panel is also a response, and the third
    // whether an action engine is set.
    responseMessagePanel = new ResponseMessagePanel(engineModelOptional, hasResponseAsLastPanel(), actionEngine != null, chatScrollUpdater);
    // The previous panel is no longer the last one, so its action menu is rebuilt.
    if(currentMessagePanel != null) {
      // Left response need to have the menu configured for last.
      currentMessagePanel.reconfigureChatMessageActions();
    }
    currentMessagePanel = new CurrentMessagePanel(responseMessagePanel);
    final CurrentMessagePanel navigatedPanel = currentMessagePanel;
    responseMessagePanel.setBranchNavigator(new BranchNavigator() {
			
			@Override
			public void right() {
				selectSiblingMessage(navigatedPanel, true);
			}
			
			@Override
			public void left() {
				selectSiblingMessage(navigatedPanel, false);
			}
		});
    lastMessageInUpdatePanel = currentMessagePanel;
    // The streaming panel is added without advancing gridy. The row is only advanced when
    // streaming ends, fails, or all functions have run.
    messagesPanel.add(lastMessageInUpdatePanel, conversationMessagesConstraints);
    chatScrollUpdater.componentAddedToConversationThread();
  }
  
  /**
   * Adds the given message to the conversation panel in the chat.
   * 
   * @param chatMessage The message.
   * @param isFirstMessageForAction <code>true</code> if user initiative.
   * @param aiModel The AI model, may be <code>null</code>.
   */
  public void addNormalMessageToConversationGUI(ChatMessage chatMessage, boolean isFirstMessageForAction, String aiModel){
    addNormalMessageToConversationGUI(chatMessage, isFirstMessageForAction, aiModel, null);
  }

  /**
   * Adds the given message to the conversation panel in the chat.
   * 
   * @param chatMessage The message.
   * @param isFirstMessageForAction <code>true</code> if user initiative.
   * @param aiModel The AI model, may be <code>null</code>.
   * @param interactor The action interactor for this response message, may be null.
   */
  public void addNormalMessageToConversationGUI(ChatMessage chatMessage, boolean isFirstMessageForAction, String aiModel, ActionInteractor interactor){
    Message message = chatMessage.getMessage();
    RoleType messageRole = message.getRole();
    JPanel currentMessagePanel = null;
    // User messages get an edit toolbar. The exception is the first message of an action when the
    // conversation is still empty.
    boolean shoudCreateEditButton = messageRole == RoleType.USER && (!isFirstMessageForAction || messagesPanel.getComponentCount() > 0);
    if (shoudCreateEditButton) {
      currentMessagePanel = new EditableMessagePanel(chatMessage, this);
      // Enable the edit toolbar
      ((EditableMessagePanel)currentMessagePanel).setEditableMessageToolbarEnabled(true);
    } else if(messageRole == RoleType.ASSISTANT && chatMessage.getType() == ChatMessage.MessageType.NORMAL) {
      // May have multiple responses.
      responseMessagePanel = new ResponseMessagePanel(Optional.ofNullable(aiModel), hasResponseAsLastPanel(), actionEngine != null, chatScrollUpdater);
      CurrentMessagePanel panel = new CurrentMessagePanel(responseMessagePanel);
      responseMessagePanel.setBranchNavigator(new BranchNavigator() {
        
        @Override
        public void right() {
          // This navigator captures this specific panel, so navigation always starts from where it
          // was clicked.
          selectSiblingMessage(panel, true);
        }
        
        @Override
        public void left() {
          selectSiblingMessage(panel, false);
        }
      });
      currentMessagePanel = panel;
      // The panel has not been added yet, so findMessagePanelIndex does not find it and returns
      // the index it will take once appended, minus error panels.
      ChatMessageNavigationLevel computeNavigationLevel = computeNavigationLevel((ChatMessageResponseWithActionsPanel)currentMessagePanel);
      responseMessagePanel.updateUiForLevels(computeNavigationLevel);

      // Only the first content item is shown, and it must be text content.
      if(!message.getContent().isEmpty()) {
        String text = ((MessageTextContent)message.getContent().get(0)).getText();
        responseMessagePanel.appendChunk(text);
        // Ensure streaming spinner is hidden
        responseMessagePanel.hideAssistantProgress();
        // Reset action state since this is not a streaming message
        responseMessagePanel.actionFinished();
      }
      updateActionInteractorInternal((ChatMessageResponseWithActionsPanel)currentMessagePanel, message, interactor);
    } else {
      currentMessagePanel = new MessagePanel(chatMessage, this);
    }
    
    addMessagePanelToConversationGUI(currentMessagePanel);
  }
  
  /**
   * A cancellation is shown as a normal message, while other failures use the error type.
   */
  private void addNotSuccessfulMessageToConversationGUI(String errorMessage, boolean wasCancelled, boolean shouldAllowRetry, Map<String, String> links) {
    ErrorMessagePanel currentMessagePanel = new ErrorMessagePanel(new ChatMessage(new Message(RoleType.ASSISTANT, new MessageTextContent(errorMessage)), 
        (wasCancelled ? ChatMessage.MessageType.NORMAL : ChatMessage.MessageType.ERROR)), this);
    
    // Add the retry button and the links if needed.
    if(shouldAllowRetry || (links != null && !links.isEmpty())) {
      JPanel actionsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 1));
      if(shouldAllowRetry) {
        addRetryAction(actionsPanel);
      }
      
      if(links != null && !links.isEmpty()) {
        for (Map.Entry<String, String> link : links.entrySet()) {
          LinkLabel linkLabel = new LinkLabel(link.getKey()) {
            @Override
            public void performAction() {
              new LinkOpener(browserOpener).openLink(link.getValue());
            } 
          };
          // Each link is inserted at index 0, so links sit left of the retry button and appear in
          // reverse map iteration order.
          actionsPanel.add(linkLabel, 0);
        }
      }

      // The panel is made non-opaque so the message panel's background shows through.
      actionsPanel.setOpaque(false);
        
      currentMessagePanel.addSouthPanel(actionsPanel);
    }
    
    addMessagePanelToConversationGUI(currentMessagePanel);
  }
  
  /**
   * Adds the given panel to the conversation flow in the GUI.
   * 
   * @param messagePanel The panel to add.
   */
  private void addMessagePanelToConversationGUI(JPanel messagePanel) {
    // ...add it to the messages panel and update constraints for next panel
    messagesPanel.add(messagePanel, conversationMessagesConstraints);
    // Each panel takes the next GridBag row. The constraints object is reused for every add, so
    // gridy must advance after each add.
    conversationMessagesConstraints.gridy ++;
    
    chatScrollUpdater.componentAddedToConversationThread();
  }

  /**
   * Adds the retry action button to the panel.
   * 
   * @param actionsPanel The panel where to add the button.
   */
  private void addRetryAction(JPanel actionsPanel) {
    JButton retryBtn = ChatUtil.createResponseActionButtonWithIcon(
        Translator.getInstance().getTranslation("Retry"), null, 
        IconsLoader.loadIcon("/images/Refresh16.png"), () -> {
          // Retry applies only while this not-successful message is still the last panel.
          if (!SwingUtilities.isDescendingFrom(actionsPanel, messagesPanel.getComponent(messagesPanel.getComponentCount() - 1))) {
            return;
          }
          // Remove the error message block and empty response block.
          messagesPanel.remove(messagesPanel.getComponentCount() - 1);
          messagesPanel.remove(messagesPanel.getComponentCount() - 1);
          messagesPanel.revalidate();
          messagesPanel.repaint();
          // A fresh streaming panel is added, and the request is resent with no index path,
          // message or model.
          SwingUtilities.invokeLater(() -> {
            addEmptyAssistantMessageToConversationGui();
          });
          // Retry...
          chatSender.sendChatMessages(null, null, null);
        });
    actionsPanel.add(retryBtn);
  }

  /**
   * Cancel message editing if a message is currently being edited
   */
  public void cancelMessageEditing() {
    // Only the first panel found in edit mode is cancelled.
    for (java.awt.Component component : messagesPanel.getComponents()) {
      if (component instanceof EditableMessagePanel) {
        EditableMessagePanel messagePanel = (EditableMessagePanel) component;
        if (messagePanel.isMessageBeingEdited()) {
          messagePanel.cancelEdit();
          break;
        }
      }
    }
  }

  /**
   * Change the state of the message editing
   * 
   * @param enabled The enabled state of edit message buttons.
   */
  public void setMessageEditingState(boolean enabled) {
    for (java.awt.Component component : messagesPanel.getComponents()) {
      if (component instanceof EditableMessagePanel) {
        EditableMessagePanel messagePanel = (EditableMessagePanel) component;
        messagePanel.setEditableMessageToolbarEnabled(enabled);
      }
    }
  }
  
  /**
   * Enables or disables all response actions panels.
   * 
   * @param enabled <code>true</code> to enable.
   * @param parent The current chat messages parent.
   */
  public void setResponseActionsEnabled(boolean enabled, JComponent parent) {
    int componentCount = parent.getComponentCount();
    for (int i = 0; i < componentCount; i++) {
      java.awt.Component child = parent.getComponent(i);
      // Response panels are handled here without recursing into their children. Any other
      // component is searched recursively.
      if(child instanceof ResponseMessagePanel) {
        ResponseMessagePanel rp = (ResponseMessagePanel) child;
        rp.updatePopupActionsEnabledState(enabled);
      } else if(child instanceof ChatResponseActionsPanel) {
        ChatResponseActionsPanel responseMessage = (ChatResponseActionsPanel) child;
        responseMessage.setResponseActionsEnabled(enabled);
      } else if(child instanceof JComponent){
        // Some other panel include children. Process them.
        setResponseActionsEnabled(enabled, (JComponent)child);
      }
    }
  }

  public void addStartChatMessagesForAction(AIActionDetails actionDetails, Map<String, String> actionParameters,
      List<Message> requestMessages) {
    // The message is built on the calling thread, which also sets actionEngine before any panel is
    // created.
    Message message = constructDisplayMessageForOxygenInitiative(actionDetails, requestMessages);
    
    SwingUtilities.invokeLater(() -> {      
      addNormalMessageToConversationGUI(new ChatMessage(message), true, null);
      addEmptyAssistantMessageToConversationGui();
    });
  }

  /**
   * Build the message to display in chat for action. - for TC oxygen actions.
   * 
   * @param actionDetails The action details.
   * @param requestMessages The messages send for the current action.
   * 
   * @return The message to display.
   */
  private Message constructDisplayMessageForOxygenInitiative(AIActionDetails actionDetails, List<Message> requestMessages) {
    // actionEngine is reset on every call, so an action without parameters leaves it null.
    actionEngine = null;
    if(actionDetails.getParameters() != null) {
      actionEngine = actionDetails.getParameters().getEngine();
    }
    String messageContent = "";
    String actionID = actionDetails.getId();
    // For the rewrite action, the first content item of the first request message is shown. The
    // list must be non-empty and that item must be text.
    if("pseudoaction.copilot.rewrite.content.based.on.instructions".equals(actionID) && requestMessages != null) {
      // Show the actual message send to the LLM for this rewrite content action. Because may include more than the 
      // custom user text.
      MessageTextContent requestTextContent = (MessageTextContent) requestMessages.get(0).getContent().get(0);
      messageContent = requestTextContent.getText();
    } else {
      // The short and long description.
      String shortDesc = actionDetails.getShortDescription();
      String longDescription = actionDetails.getDescription() != null ? actionDetails.getDescription(): "";
      if("action.translate.to.lang".equals(actionID)) {
        // Special translation description
        Optional<GenericTranslationChatStartMessage> genericTranslationMsg = ChatUtil.getGenericTranslationChatStartMessage(actionDetails);
        if(genericTranslationMsg.isPresent()) {
          GenericTranslationChatStartMessage msgDetails = genericTranslationMsg.get();
          shortDesc = msgDetails.getShortDescription();
          longDescription = msgDetails.getLongDescription();
        }
      }
      
      // An action with no description yields the short description followed by a trailing newline.
      messageContent = shortDesc + "\n" + longDescription;
    }
    
    return new Message(RoleType.USER, new MessageTextContent(messageContent));
  }
  
  public void addStartChatMessagesForUserMessage(Message userMessage) {
    Runnable runnableWrapper = new Runnable() {
      @Override
      public void run() {
        addNormalMessageToConversationGUI(new ChatMessage(userMessage), false, null);
        addEmptyAssistantMessageToConversationGui();
       }
    };
    
    // On the event dispatch thread the panels are added directly, because invokeAndWait cannot be
    // called from that thread. Elsewhere the call blocks until the panels exist, so a later send
    // finds the streaming panel ready.
    if(SwingUtilities.isEventDispatchThread()) {
      runnableWrapper.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(runnableWrapper::run);
      } catch (InterruptedException e) {
        log.debug(e.getMessage(), e);
        // This restores the interrupt flag that the wait cleared.
        Thread.currentThread().interrupt();
      } catch (InvocationTargetException e) {
        log.error(e.getMessage(), e);
      }
    }
  }
  
  /**
   * Append a chunk to the currently processed response.
   * 
   * @param messageChunk Chunk to append.
   */
  public void addAssistantChunkMessage(String messageChunk) {
    // The response panel is read when the task runs on the event dispatch thread, so the chunk
    // goes to whichever panel is current then.
    SwingUtilities.invokeLater(() -> responseMessagePanel.appendChunk(messageChunk));
  }
  
  /**
   * Clear response text for current panel.
   */
  public void clearCurrentResponse() {
    SwingUtilities.invokeLater(() -> responseMessagePanel.clearResponse());
  }
  
  /**
   * Update current response panel with the given model.
   * 
   * @param model The model to display.
   */
  public void updateAIModelOnLabel(String model) {
    SwingUtilities.invokeLater(() -> responseMessagePanel.updateModel(model));
  }

  /**
   * Remove the last chat message panel that was updated with response chunks.
   */
  public void removeChatMessageForCurentResponseChunks() {
    // Only the view is changed. The field keeps its reference and the grid row is not reset.
    if(lastMessageInUpdatePanel != null) {
      messagesPanel.remove(lastMessageInUpdatePanel);
      messagesPanel.revalidate();
      messagesPanel.repaint();
    }
  }
  
  public void markAssistantChunksAsFinished(ActionInteractor actionInteractor, Message message, boolean isIncomplete) {
    SwingUtilities.invokeLater(() -> {
      // Hide the assistant progress indicator when response is complete
      responseMessagePanel.hideAssistantProgress();
      
      // If the response is not complete, we don't need to update the action interactor.
      if(!isIncomplete) {
        // Incomplete responses keep the panel without action interactor controls.
        updateActionInteractorInternal(lastMessageInUpdatePanel, message, actionInteractor);
      }

      // This advances past the streaming panel's row, so the next panel is placed below it.
      conversationMessagesConstraints.gridy ++;
    });
  }

  /**
   * Update the action interactor for the latest message panel.
   * 
   * @param parentPanel The target panel.
   * @param message The message with full response from the LLM.
   * @param actionInteractor The interactor to update with or <code>null</code> if this is user initiative.
   */
  private void updateActionInteractorInternal(
      ChatMessageResponseWithActionsPanel parentPanel, 
      Message message, 
      ActionInteractor actionInteractor
  ) {
    ActionInteractor resolvedInteractor = actionInteractor;
    if(resolvedInteractor == null) {
      DefaultActionInteractor defaultInteractor = this.chatSender.getDefaultActionInteractor();
      // When no interactor is given, the default one is used only while a document is open.
      // Otherwise null is passed on.
      resolvedInteractor = defaultInteractor.isDocumentOpened() ? defaultInteractor : null;
    }
    ActionPanelUpdater.updateActionInteractor(resolvedInteractor, parentPanel, message, this, chatScrollUpdater);
  }

  /**
   * Shows a message for a not successful action.
   * 
   * @param errorMessage The error message.
   * @param wasCancelled <code>true</code> if the action was stopped by the user.
   * @param shouldAllowRetry <code>true</code> to add the retry button.
   * @param links The links to add. Key - The link name, value - the link target.
   */
  public void showMessageForNotSuccessfulAction(
      String errorMessage, 
      boolean wasCancelled,
      boolean shouldAllowRetry, 
      Map<String, String> links) {
    SwingUtilities.invokeLater(() -> {
      // Also hide assistant progress if it's still visible when action fails
      if (responseMessagePanel != null) {
        responseMessagePanel.hideAssistantProgress();
      }
    // The row is advanced first so the error panel goes below the streaming panel instead of into
    // its row.
    conversationMessagesConstraints.gridy ++;
    addNotSuccessfulMessageToConversationGUI(errorMessage, wasCancelled, shouldAllowRetry, links);
    });
  }

  /**
   * Notify the message updater that the action has stopped and it can stop the UI of the active action.
   */
  public void notifyActionStopped() {
    if(responseMessagePanel != null) {
      SwingUtilities.invokeLater(() -> {
        // Hide the streaming spinner and update UI state when action is stopped
        responseMessagePanel.hideAssistantProgress();
        responseMessagePanel.actionFinished();
      });
    }
  }

  /**
   * Set the given model as base for the chat messages.
   * 
   * @param newModel The model to create the models from.
   */
  public void setModel(ChatModel newModel) {
    // For actions, the start message is rebuilt and shown first, because it is not part of the
    // chat messages list.
    if(!newModel.isUserInitiative()) {
      // This is a Tc action.
      Message message = constructDisplayMessageForOxygenInitiative(newModel.getActionDetails(), newModel.getInitialMessages());
      addNormalMessageToConversationGUI(new ChatMessage(message), true, null);
    }
    
    List<MessageNode> chatMessages = newModel.getChatMessages();
    createChatMessagePanels(0, chatMessages);
  }

	@Override
	public void submitEditedMessage(ChatMessageResponseWithActionsPanelInterface messagePanel, String newText) {
		// Get the chat model and trim messages from clicked message onwards
		ChatModel chatModel = chatSender.getChatModel();
		// The trim returns the index path cut at the edited level, which is where the edited
		// message replaces the old one in the model.
		List<Integer> currentIndexListToLastElem = trimConversation(messagePanel);
		// Create the new message
    Message editedMessage = new Message(RoleType.USER, new MessageTextContent(newText));
    chatModel.editMessage(currentIndexListToLastElem, editedMessage, null);
    // This runs before sending, so the new user message and the empty streaming panel are in place
    // when chunks start arriving.
    addStartChatMessagesForUserMessage(editedMessage);
    // Send the edited message
    chatSender.sendChatMessages(null, null, null);
	}

	@Override
	public void selectSiblingMessage(ChatMessageResponseWithActionsPanelInterface messagePanel, boolean toNextMessage) {
	  ChatModel chatModel = chatSender.getChatModel();
	  // The level based on the panel in the view.
    int conversationLevelFromView = findMessagePanelIndex((JPanel) messagePanel, messagesPanel);
    // The level based on the model.
    int levelInModel = conversationLevelFromView - chatModel.getInitialMessages().size();
    
    // The path is cut after the panel's level, and the index at that level is moved by one. For
    // example, path [0,2,1] at level 1 going to the next message gives [0,3].
    List<Integer> siblingIndexPath = computeIndexPathForSibling(chatModel.getMessagesIndexPath(), levelInModel, toNextMessage);
    boolean conversationAvailableFor = chatModel.isConversationAvailableFor(siblingIndexPath);
    // Nothing in the view changes when the model reports no conversation for the sibling path.
    if(conversationAvailableFor) {
      // Remove messages from here onwards, until last message in component list.
      trimMessagesUpToIndex(conversationLevelFromView);
      List<MessageNode> chatMessages = chatModel.findRightMostConversationFor(siblingIndexPath);
      // Only panels from this level onward are rebuilt, because the earlier ones were kept by the
      // trim above.
      createChatMessagePanels(levelInModel, chatMessages);
      SwingUtilities.invokeLater(() -> {
        messagesPanel.revalidate();
        messagesPanel.repaint();
      });
    }
	}

  /**
   * Create the chat message panels based on the given messages.
   * 
   * @param level The initial message level to take into account.
   * @param chatMessages The messages to render.
   */
  private void createChatMessagePanels(int level, List<MessageNode> chatMessages) {
    // Rendering starts at the given level, so earlier messages are skipped.
    for (int i = level; i < chatMessages.size(); i++) {
      MessageNode messageNode = chatMessages.get(i);
      if(messageNode instanceof ToolsMessageNode) {
        // Add tools info.
        addToolMessageToConversationGUI((ToolsMessageNode)messageNode, messageNode.getEngine());
      } else if(messageNode instanceof ValidationErrorMessageNode) {
        // Show the validation error message
        addValidationErrorToConversationGUI((ValidationErrorMessageNode) messageNode);
      } else if(messageNode instanceof CorrectionMessageNode) {
        // Show the correction message
        addCorrectionToConversationGUI((CorrectionMessageNode) messageNode, null);
      } else {
        Message message = messageNode.getMessage();
        // The flag is only true for non-user messages, so user messages rendered here are always
        // editable.
        boolean isFirstMessageForAction = i == 0 && message.getRole() != RoleType.USER;
        addNormalMessageToConversationGUI(new ChatMessage(message), isFirstMessageForAction, messageNode.getEngine());
      }
    }
  }

  /**
   * Add the tool call responses message to the UI chat messages panel.
   * 
   * @param toolMessageNode The tool message node.
   * @param aiModel The AI model to display, if available, otherwise null.
   */
  private void addToolMessageToConversationGUI(ToolsMessageNode toolMessageNode, String aiModel) {
    // May have multiple responses.
    responseMessagePanel = new ResponseMessagePanel(Optional.ofNullable(aiModel), hasResponseAsLastPanel(), actionEngine != null, chatScrollUpdater);
    CurrentMessagePanel panel = new CurrentMessagePanel(responseMessagePanel);
    Message message = toolMessageNode.getMessage();
    if(message instanceof AssistantMessage) {
      AssistantMessage assistantMessage = (AssistantMessage) message;
      List<CompletionToolCall> toolCalls = assistantMessage.getToolCalls();
      // Function names are listed before any text content, in the same order as the tool calls.
      addFunctionCallsInResponsePanel(
          toolCalls.stream().map(f -> f.getFunction().getName()).collect(Collectors.toList()));
      
      if(assistantMessage.getContent() != null) {
        // The model may generate content before and between tool calls.
        for (MessageContent content : assistantMessage.getContent()) {
          if(content instanceof MessageTextContent) {
            // If it has text, show it.
            responseMessagePanel.appendChunk(((MessageTextContent)content).getText());
            responseMessagePanel.appendChunk("\n");
          }
        }
      }
      
      List<ToolCallInfo> toolCallsInfos = toolMessageNode.getToolCallsInfos();
      int noOfCalls = toolCallsInfos.size();
      // Tool calls and their infos are paired by index. This relies on there being at least as
      // many tool calls as infos.
      for (int i = 0; i < noOfCalls; i++) {
        CompletionToolCall toolCall = toolCalls.get(i);
        ToolCallInfo toolCallInfo = toolCallsInfos.get(i);
        addFunctionExecutionInResponsePanel(toolCall.getId(), 
            toolCall.getFunction().getName(), 
            toolCallInfo.getToolCallDescription(), 
            toolCall.getFunction().getArguments());
        
        // Handle error in function execution.
        if(toolCallInfo.getToolCallErrorMessage() != null) {
          addFunctionExecutionErrorInResponePanel(toolCallInfo.getToolCallErrorMessage(), false);
        }
        if(toolCallInfo.getToolCallResponsesMessages() != null) {
          addExecutedFunctionInResponsePanel(toolCallInfo.getToolCallResponsesMessages());
        }
      }
    }
    
    // This panel is rebuilt from history, not streamed, so the spinner is hidden and the action
    // state is reset right away.
    responseMessagePanel.hideAssistantProgress();
    responseMessagePanel.actionFinished();
    
    addMessagePanelToConversationGUI(panel);
  }

  /**
   * @return <code>true</code> if last panel in the conversation is a response.
   */
  private boolean hasResponseAsLastPanel() {
    int cc = messagesPanel.getComponentCount();
    boolean consecutiveResponse = cc > 0 && 
        messagesPanel.getComponent(cc - 1) instanceof CurrentMessagePanel;
    return consecutiveResponse;
  }

  /**
   * Remove the message panels starting with the specified index, up to the end.
   * 
   * @param conversationLevelFromView The index of the first panel to remove.
   */
  private void trimMessagesUpToIndex(int conversationLevelFromView) {
    // Remove from last to index
    for (int i = messagesPanel.getComponentCount() - 1; i >= conversationLevelFromView; i--) {
      // Each removal at this fixed index shifts the next panel down into it, so the loop runs once
      // per panel from that index to the end. With 6 panels and index 3, it removes three times,
      // leaving panels 0 to 2.
      messagesPanel.remove(conversationLevelFromView);
    }
  }

  /**
   * Compute the nav index path (the path in the model) based for the siblings messages.
   * 
   * @param currentIndexPath The actual index path.
   * @param levelInModel The level in the model.
   * @param toNextMessage <code>true</code> to move to next message.
   * 
   * @return The navigation index path along the current conversation path.
   */
  private List<Integer> computeIndexPathForSibling(List<Integer> currentIndexPath, int levelInModel, boolean toNextMessage) {    
    // The nav indexes along the conversation
    List<Integer> startPath = new ArrayList<Integer>(currentIndexPath); 
    // Cut the path past the current level.
    startPath = startPath.subList(0, levelInModel + 1);
    // For the edited message level, update the selected index. Item is changed.
    Integer val = startPath.get(levelInModel);
    if(toNextMessage) {
      val++;
    } else {
      val--;
    }
    startPath.set(levelInModel, val);
    return startPath;
  }
  
  @Override
  public ChatMessageNavigationLevel computeNavigationLevel(ChatMessageResponseWithActionsPanelInterface messagePanel) {
    ChatModel chatModel = chatSender.getChatModel();
    // The nav indexes along the conversation.
    List<Integer> startPath = new ArrayList<Integer>(chatModel.getMessagesIndexPath());
    // The level based on the panel in the view.
    int conversationLevelFromView = findMessagePanelIndex((JPanel) messagePanel, messagesPanel);
    // The level based on the model.
    int levelInModel = conversationLevelFromView - chatModel.getInitialMessages().size();
    // The current index is read before the path is cut, while the full path is still available.
    int currentLevel = startPath.get(levelInModel);
    // Cut the path past the current level.
    startPath = startPath.subList(0, levelInModel + 1);
    // The maximum index available at this level.
    int maxLevel = chatModel.getMaxLevelIndex(startPath);
    // The indexes are zero-based but are passed on plus one. Current index 0 with a maximum of 2
    // gives (1, 3).
    return new ChatMessageNavigationLevel(currentLevel + 1, maxLevel + 1);
  }

  /**
   * Identify the index of the given component from the container, by search in the child hierarchy.
   * Will ignore the error panels if they are encountered in the search.
   * 
   * @param messagePanel Message panel to identify.
   * @param messagesPanel The parent panel.
   * 
   * @return The message panel index in the container, not counting the error panels.
   */
  private int findMessagePanelIndex(JPanel messagePanel, Container messagesPanel) {
    int errorPanelsEncountered = 0;
    int editedComponentIndex;
    Component[] components = messagesPanel.getComponents();
    for (editedComponentIndex = 0; editedComponentIndex < components.length; editedComponentIndex++) {
      Component component = components[editedComponentIndex];
      if(component instanceof JPanel) {
        JPanel panel = (JPanel)component;
        if(component instanceof ErrorMessagePanel) {
          // Ignore the error panel
          errorPanelsEncountered++;
        }
        if(panel == messagePanel) {
          break;
        }
      }
    }
    
    // Error panels exist only in the view, not in the model, so they are subtracted to get a
    // position that matches the model. With [user, error, response] and the response as target, 2
    // - 1 = 1. An error panel counts itself when it is the target. When the panel is not found,
    // the result is the index it would get if appended.
    return editedComponentIndex - errorPanelsEncountered;
  }

  /**
   * Set the browser opener for TC link opening.
   * 
   * @param browserOpener The TC used browser opener.
   */
  public void setBrowserOpenerForTC(BrowserOpener browserOpener) {
    this.browserOpener = browserOpener;
  }

  /**
	 * Regenerate the response in the given panel.
   * 
	 * @param currentResponse The response panel.
	 * @param regenerationModel The model used for regeneration.
	 */
  @Override
	public void regenerateResponse(ChatMessageResponseWithActionsPanelInterface currentResponse, String regenerationModel) {
		// Get the chat model and trim messages from clicked message onwards
	  List<Integer> currentIndexListToLastElem = trimConversation(currentResponse);

	  // The trim above also removed the clicked response panel, so a new streaming panel is added
	  // for the regenerated answer.
	  addEmptyAssistantMessageToConversationGui(regenerationModel);
    // Send the regeneration request
    chatSender.sendChatMessages(currentIndexListToLastElem, REGENERATE_RESPONSE_MESSAGE, regenerationModel);
	}

	/**
	 * Trim the given response and conversation history starting with this panel.
	 * 
	 * @param currentResponse The panel to trim.
   * 
	 * @return The updated index path for the rest of the chat conversation.
	 */
  private List<Integer> trimConversation(ChatMessageResponseWithActionsPanelInterface currentResponse) {
    int editedComponentVisualIndex = findMessagePanelIndex((JPanel) currentResponse, messagesPanel);
    ChatModel chatModel = chatSender.getChatModel();
    List<Integer> currentIndexListToLastElem = chatModel.getMessagesIndexPath();
    // This keeps only the path entries up to the edited panel's model level. With a path of size
    // 4, a visual index of 3 and 1 initial message, only entry 3 is removed, leaving entries 0 to
    // 2.
    for (int i = currentIndexListToLastElem.size() - 1; i > editedComponentVisualIndex - chatModel.getInitialMessages().size(); i--) {
      currentIndexListToLastElem.remove(i);
    }
		
		// Remove visual components starting with the current component index
		trimMessagesUpToIndex(editedComponentVisualIndex);
    return currentIndexListToLastElem;
	}
	
	public void updateResponseNavigationWidget() {
		// The navigation widget reflects the streaming panel's position in the conversation.
		responseMessagePanel.updateUiForLevels(computeNavigationLevel(this.lastMessageInUpdatePanel));
	}

	public void functionsExecutionStarted(final List<String> functionCalls) {
	  SwingUtilities.invokeLater(() -> addFunctionCallsInResponsePanel(functionCalls));
	}

  /**
   * Add the functions to execute in the response panel management zone.
   * 
   * @param functionCalls The functions to execute.
   */
  private void addFunctionCallsInResponsePanel(final List<String> functionCalls) {
    responseMessagePanel.addFunctionCallsDetails(functionCalls);
  }

	public void updateForFunctionExecutionStarted(String toolId, String functionName, String description, String arguments) {
	  SwingUtilities.invokeLater(() -> addFunctionExecutionInResponsePanel(toolId, functionName, description, arguments));
	}

  /**
   * Update UI for function execution start.
   * 
   * @param toolId The tool id.
   * @param functionName The function name.
   * @param description The function description to display to user.
   * @param arguments The current function execution arguments.
   */
  private void addFunctionExecutionInResponsePanel(String toolId, String functionName, String description, String arguments) {
    responseMessagePanel.appendFunction(description, arguments);
    responseMessagePanel.addFunctionExecutedStartedDetails(toolId, functionName, arguments);
  }

	public void updateForFunctionExecutionFailed(String errorMessage, boolean isFatalError) {
    SwingUtilities.invokeLater(() -> addFunctionExecutionErrorInResponePanel(errorMessage, isFatalError));
	}
	
	/**
	 * Update UI for function execution error.
	 * 
	 * @param errorMessage The error to display.
	 * @param isFatalError <code>true</code> for fatal error.
	 */
	private void addFunctionExecutionErrorInResponePanel(String errorMessage, boolean isFatalError) {
		responseMessagePanel.addFunctionCallErrorDetails(errorMessage);
	}


	public void updateWhenFunctionExecuted(final ToolCallResponseMessage toolCallResponseMessage) {
	  SwingUtilities.invokeLater(() -> addExecutedFunctionInResponsePanel(toolCallResponseMessage));
	}
	
	/**
	 * Add the executed function result in the response panel.
	 * 
	 * @param toolCallResponseMessage The message with the tool call result.
	 */
  private void addExecutedFunctionInResponsePanel(final ToolCallResponseMessage toolCallResponseMessage) {
    
    StringBuilder result = new StringBuilder();
    List<MessageContent> content = toolCallResponseMessage.getContent();
    for (int i = 0; i < content.size(); i++) {
      MessageContent messageContent = content.get(i);
      if(messageContent instanceof MessageTextContent) {
        // A newline is added only before text parts after the first item. For example, ["a", "b"]
        // gives "a\nb".
        if(i > 0) {
          result.append("\n");
        }
        result.append(((MessageTextContent) messageContent).getText());
      }
    }
    responseMessagePanel.addFunctionCallResultDetails(toolCallResponseMessage.getToolCallId(), result.toString());
	}

	public void updateWhenAllFunctionsExecuted() {
	  SwingUtilities.invokeLater(() -> {
	    responseMessagePanel.hideAssistantProgress();

	    // Add an empty response panel in case we use the streaming mode.
	    conversationMessagesConstraints.gridy ++;
	    addEmptyAssistantMessageToConversationGui();
	  });
	}
	
	/**
	 * @return <code>true</code> if the current response message panel has text available.
	 */
	public boolean hasTextInCurrentMessage() {
		return responseMessagePanel != null && responseMessagePanel.hasMeaningfulContent();
	}

  /**
   * Check if the action imposed to directly perform changes in the document and if so, then apply them in the document. 
   * Make sure both the chunks and the full response were received, otherwise the changes will not have any effect.
   * 
   * @param actionInteractor The action interactor if present for action.
   */
  public void automaticallyUpdateDocumentIfActionImposedIt(ActionInteractor actionInteractor) {
    // Changes are applied only when the action asks for direct changes and left its suggestion to
    // the interactor (an action that inserts the reply itself leaves none). The text comes from the
    // streaming panel.
    if (actionInteractor != null && actionInteractor.isDirectlyPerformAction() && actionInteractor.canModifyDocument()) {
      try {
        String chatMessageContent = lastMessageInUpdatePanel.getChatMessageContent();
        actionInteractor.applyChangesToDocument(chatMessageContent);
      } catch (BadLocationException e) {
        if (log.isDebugEnabled()) {
          log.debug(e.getMessage(), e);
        }
        // A failed insertion is reported to the user instead of being thrown.
        PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage("Unable to insert content in document.");
      }
    }
  }
  
  /**
   * Add a validation error message to the conversation UI
   * 
   * @param validationErrorNode The validation error node to display
   */
  public void addValidationErrorToConversationGUI(ValidationErrorMessageNode validationErrorNode) {
    // Create the validation error panel as a regular conversation message
    lastValidationErrorPanel = new ValidationErrorMessagePanel(validationErrorNode);
    // The panel is kept so later correction status calls can update it.
    addMessagePanelToConversationGUI(lastValidationErrorPanel);
  }
  
  /**
   * Add a correction message to the conversation UI
   * 
   * @param correctionNode The correction node to display
   * @param actionInteractor The action interactor for the correction, may be <code>null</code>.
   */
  public void addCorrectionToConversationGUI(CorrectionMessageNode correctionNode, ActionInteractor actionInteractor) {
    ChatMessage chatMessage = new ChatMessage(correctionNode.getMessage());
    addNormalMessageToConversationGUI(chatMessage, false, correctionNode.getEngine(), actionInteractor);
  }
  
  public void showCorrectionInProgressMessage() {
    // This does nothing when no validation error panel has been shown.
    if (lastValidationErrorPanel != null) {
      lastValidationErrorPanel.showCorrectionInProgress();
    }
  }
  
  public void showCorrectionCompletedMessage(boolean success) {
    if (lastValidationErrorPanel != null) {
      lastValidationErrorPanel.showCorrectionCompleted(success);
    }
  }
  
  public void showCorrectionAbortedMessage(String textToNotify) {
    if (lastValidationErrorPanel != null) {
      lastValidationErrorPanel.showCorrectionAborted(textToNotify);
    }
  }

}
