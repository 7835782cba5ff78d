package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.positron.actions.ActionInteractor;
import com.valtevik.positron.core.positron.actions.DefaultActionInteractor;
import com.valtevik.positron.plugin.Translator;
import com.valtevik.positron.plugin.chat.actions.ActionPanelUpdater;
import com.valtevik.positron.plugin.ui.LinkLabel;
import com.valtevik.positron.plugin.util.Icons;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.RoleType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Updates the chat panel UI.
 */
public class ChatPanelMessageUpdater implements MessageUpdater {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(ChatPanelMessageUpdater.class);

  /**
   * The UI chat panel where the messages are displayed
   */
  private JPanel messagesPanel;

  /**
   * Chat message sender.
   */
  private ChatMessageSender chatSender;

  /**
   * Action interactor
   */
  private ActionInteractor actionInteractor;

  /**
   * Constraints used to add the message panels into the conversation.
   */
  private GridBagConstraints conversationMessagesConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0,
      0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0);

  /**
   * The Assistant panel holding the partial response from current operation.
   */
  private JPanel lastMessageInUpdatePanel;

  /**
   * The TextArea holding the partial response from current operation.
   */
  private JTextArea lastMessageInUpdateTextArea;

  /**
   * The label that displays the progress indicator with a chat assistant message.
   */
  private JLabel progressLabel;

  /**
   * Plugin workspace
   */
  private StandalonePluginWorkspace pluginWS;


  /**
   * Constructor.
   * 
   * @param messagesPanel
   *            The panel where the messages are displayed.
   * @param chatMessageSender
   *            Chat message sender.
   * @param pluginWS
   *            Plugin workspace.
   */
  public ChatPanelMessageUpdater(JPanel messagesPanel, ChatMessageSender chatMessageSender, StandalonePluginWorkspace pluginWS) {
    // Init
    this.messagesPanel = messagesPanel;
    this.chatSender = chatMessageSender;
    this.pluginWS = pluginWS;;
  }

  /**
   * Add an empty Assistant message in the conversation gui, which will hold the text area with the new partial messages received.
   */
  private void addEmptyAssistantMessageToConversationGui() {
    // Add the assistant area where the response will be streamed.
    lastMessageInUpdatePanel = new JPanel(new BorderLayout());
    lastMessageInUpdatePanel.setOpaque(false);

    JPanel centerPanel = new JPanel(new GridBagLayout());
    centerPanel.setOpaque(false);

    // The role label
    JLabel roleLabel = new JLabel("AI Positron");
    roleLabel.setFont(roleLabel.getFont().deriveFont(Font.BOLD));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 5, 0, 5);
    centerPanel.add(roleLabel, gbc);

    progressLabel = new JLabel();
    progressLabel.setIcon(Icons.loadAnimatedIcon("/images/AnimatedDots1-2-3.gif"));
    gbc.gridx++;
    gbc.weightx = 1.0;
    gbc.insets.left = 2;
    gbc.insets.top = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    centerPanel.add(progressLabel, gbc);

    // The message area.
    lastMessageInUpdateTextArea = new JTextArea();
    lastMessageInUpdateTextArea.setText("");
    lastMessageInUpdateTextArea.setEditable(false);
    lastMessageInUpdateTextArea.setLineWrap(true);
    lastMessageInUpdateTextArea.setWrapStyleWord(true);
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.insets = new Insets(0, 5, 0, 5);
    gbc.gridwidth = 2;
    centerPanel.add(lastMessageInUpdateTextArea, gbc);

    lastMessageInUpdatePanel.add(centerPanel, BorderLayout.CENTER);

    // This panel is added at the current gridy without incrementing it;
    // markAssistantChunksAsFinished or showMessageForNotSuccessfulAction increments it later, so
    // the next panel goes below this one.
    messagesPanel.add(lastMessageInUpdatePanel, conversationMessagesConstraints);
    //Scrolls panel to make the latest message visible.
    SwingUtilities.invokeLater(() -> messagesPanel.scrollRectToVisible(lastMessageInUpdatePanel.getBounds()));
  }
  

  /**
   * Add a message into the conversation.
   *
   * @param chatMessage             the model of a message to be shown.
   * @param isFirstMessageForAction if this is the first message for this action.
   */
  private void addMessageToConversationGUI(ChatMessage chatMessage, boolean isFirstMessageForAction) {

    Message message = chatMessage.getMessage();
    RoleType messageRole = message.getRole();

    boolean shoudCreateEditButton = false;
    // Add Editing button for user messages, except the first message of an action in an empty conversation.
    if (messageRole == RoleType.USER
        && (!isFirstMessageForAction || messagesPanel.getComponentCount() > 0)) {
      shoudCreateEditButton = true;
    }

    // Create panel will all needed elements and ChatMessage data for this message to display.
    EditableMessagePanel currentMessagePanel = new EditableMessagePanel(chatMessage, isFirstMessageForAction, shoudCreateEditButton, this);

    // Only normal assistant messages get action controls; error messages do not.
    if (messageRole == RoleType.ASSISTANT && chatMessage.getType() == ChatMessage.MessageType.NORMAL) {
      updateActionInteractorInternal(currentMessagePanel, message, actionInteractor, pluginWS);
    }

    // Add created panel to conversation gui.
    addMessagePanelToConversationGUI(currentMessagePanel);
  }

  /**
   * Add a not successful assistant message in the conversation.
   *
   * @param errorMessage        Message to put in the error message panel.
   * @param isCancellationError if true, this message communicates a cancellation, not an error
   * @param shouldAllowRetry    if true, add "Retry" button
   */
  private void addNotSuccessfulMessageToConversationGUI(String errorMessage, boolean isCancellationError,
      boolean shouldAllowRetry) {
    // Create panel will all needed elements and ChatMessage data for this message to display.
    EditableMessagePanel currentMessagePanel = new EditableMessagePanel(
        new ChatMessage(new Message(RoleType.ASSISTANT, errorMessage),
            isCancellationError ? ChatMessage.MessageType.NORMAL : ChatMessage.MessageType.ERROR),
        false, false, this);

    if (shouldAllowRetry) {
      addRetryAction(currentMessagePanel);
    }

    // Add created panel to conversation gui.
    addMessagePanelToConversationGUI(currentMessagePanel);
  }

  /**
   * Add a message from the conversation in ui panel.
   *
   * @param messagePanel        the message panel to be shown.
   */
  private void addMessagePanelToConversationGUI(EditableMessagePanel messagePanel) {
    messagesPanel.add(messagePanel, conversationMessagesConstraints);
    // Each finished panel moves the grid row down, so panels stack in the order they were added.
    conversationMessagesConstraints.gridy++;

    // Scrolls panel to make the message visible.
    SwingUtilities.invokeLater(() -> messagesPanel.scrollRectToVisible(messagePanel.getBounds()));
  }

  /**
   * Used when a message fails, adds the retry message action button in the last created message panel when a message fails
   *
   * @param messagePanel Last message assistant panel holding a failed/cancelled message.
   */
  private void addRetryAction(JPanel messagePanel) {
    JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 1));
    actionPanel.setOpaque(false);
    LinkLabel retryActionLink = new LinkLabel(Translator.getInstance().getTranslation("Retry")) {
      @Override
      protected void performAction() {
        // Retry applies only while the not-successful message is still the last panel.
        if (findMessagePanelIndex(messagePanel, messagesPanel) != messagesPanel.getComponentCount() - 1) {
          return;
        }
        // The last two panels are removed: the not-successful message and the streaming assistant
        // area added before it. The request is then sent again.
        messagesPanel.remove(messagesPanel.getComponentCount() - 1);
        messagesPanel.remove(messagesPanel.getComponentCount() - 1);
        messagesPanel.revalidate();
        messagesPanel.repaint();

        // The new streaming area is queued on the event thread, while the request is submitted at
        // once.
        SwingUtilities.invokeLater(() -> addEmptyAssistantMessageToConversationGui());
        chatSender.submitChatMessages();
      }
    };
    actionPanel.add(retryActionLink);
    messagePanel.add(actionPanel, BorderLayout.SOUTH);
  }

  /**
   * Cancel edit all message panels.
   */
  public void cancelMessageEditing() {
    Component[] components = messagesPanel.getComponents();
    for (Component component : components) {
      if (component instanceof EditableMessagePanel) {
        EditableMessagePanel messagePanel = (EditableMessagePanel) component;
        messagePanel.cancelEdit();
      }
    }
  }

  /**
   * Enable or disable edit state for all message panels.
   * @param enabled <code>true</code> to edit Messages. <code>false</code> to gray out buttons.
   */
  public void setMessageEditingState(boolean enabled) {
    Component[] components = messagesPanel.getComponents();
    for (Component component : components) {
      if (component instanceof EditableMessagePanel) {
        EditableMessagePanel messagePanel = (EditableMessagePanel) component;
        messagePanel.setEditState(enabled);
      }
    }
  }
  
  /**
   * Hide the animated progress, placed in assistant message panel.
   */
  private void hideAssitantProgress() {
    if (progressLabel != null) {
      progressLabel.setVisible(false);
    }
  }

  /**
   * Initialize the conversation (the ui bit)
   *
   * @param actionDetails     the specific action information.
   * @param actionParameteres the action parameterss
   */
  public void addStartChatMessagesForAction(AIActionDetails actionDetails, Map<String, String> actionParameteres) {
    // Construct the internal Message.
    Message message = constructDisplayMessageForOxygenInitiatives(actionDetails);

    // The assistant area is added after the user message in the same event-thread task, so it
    // lands directly below it.
    SwingUtilities.invokeLater(() -> {
      // add User Message.
      addMessageToConversationGUI(new ChatMessage(message), true);
      // add empty Assitant area.
      addEmptyAssistantMessageToConversationGui();
    });
  }

  /**
   * Obtain the message containing information about the action we started.
   *
   * @param actionDetails Action details.
   * @return a message containing full information about the action.
   */
  private Message constructDisplayMessageForOxygenInitiatives(AIActionDetails actionDetails) {
    return new Message(RoleType.USER, actionDetails.getShortDescription() + "\n" + actionDetails.getDescription());
  }

  /**
   * Add the user message to the conversation, followed by an empty assistant area for the response.
   *
   * @param userMessage Initial User message.
   */
  public void addStartChatMessagesForUserMessage(Message userMessage) {

    Runnable runnableWrapper = new Runnable() {
      @Override
      public void run() {
        addMessageToConversationGUI(new ChatMessage(userMessage), false);
        addEmptyAssistantMessageToConversationGui();
      }
    };
    // The panels are added synchronously, on the event thread or through invokeAndWait, so they
    // exist before this method returns. editMessage relies on this before it resubmits.
    if (SwingUtilities.isEventDispatchThread()) {
      runnableWrapper.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(runnableWrapper::run);
      } catch (InterruptedException e) {
        log.debug(e.getMessage(), e);
        // The interrupt flag is restored so callers can still see the interruption.
        Thread.currentThread().interrupt();
      } catch (InvocationTargetException e) {
        log.error(e.getMessage(), e);
      }
    }

  }

  /**
   * Show AI Assistant content generated as chunks. A message not ended with EndMessage was generated.
   *
   * @param messageChunk The content of a message that needs to be added to the last Assistant message.
   */
  public void addAssistantChunkMessage(String messageChunk) {
    SwingUtilities.invokeLater(() -> {
      // Chunks that arrive before any assistant area has been created are dropped.
      if (lastMessageInUpdateTextArea != null) {
        lastMessageInUpdateTextArea.append(messageChunk);
        Rectangle bounds = lastMessageInUpdateTextArea.getBounds();
        ((JComponent)lastMessageInUpdateTextArea.getParent()).scrollRectToVisible(bounds); // Make text field visible.
      }
    });
  }

  /**
   * Remove currently received content from AI Assistant Chat panel.
   */
  public void removeAssistantResponseChunks() {
    SwingUtilities.invokeLater(() -> {
      if (lastMessageInUpdateTextArea != null) {
        // Only the text is cleared; the panel and the progress label stay for the content that
        // follows.
        lastMessageInUpdateTextArea.setText("");
      }
    });
  }

  /**
   * Store AI Assistant chat panel content. The final Message content was generated from Messages received as chunks
   *
   * @param actionInteractor Tha action interactor for saving and update the assistant message panel.
   * @param message          the assistant message to use for save the conversation.
   * @param isIncomplete     true if the assistant response is incomplete.
   */
  public void markAssistantChunksAsFinished(ActionInteractor actionInteractor, Message message, boolean isIncomplete) {

    SwingUtilities.invokeLater(() -> {
      hideAssitantProgress();

      // Only a complete response gets the action controls.
      if (!isIncomplete) {
        // The controls attach to the streaming panel, so they appear under the streamed text.
        updateActionInteractorInternal(lastMessageInUpdatePanel, message, actionInteractor, pluginWS);
      }

      // This closes the streaming panel's grid row, so the next message goes below it.
      conversationMessagesConstraints.gridy++;

    });
  }

  /**
   * Update the action interactor with the current internal results.
   *
   * @param parentPanel Parent panel for added panel.
   * @param message     Message holding responses from Chat.
   */
  private void updateActionInteractorInternal(JPanel parentPanel, Message message, ActionInteractor actionInteractor,
      StandalonePluginWorkspace pluginWS) {
   
    if (actionInteractor == null) {
      // Fall back to the default interactor, but only when a document is opened.
      DefaultActionInteractor defaultInteractor = this.chatSender.getDefaultActionInteractor();
      // With no document open, null is passed on and no default interactor is used.
      actionInteractor =  defaultInteractor.isDocumentOpened() ? defaultInteractor : null;
    } 
    
    ActionPanelUpdater.updateActionInteractor(pluginWS, actionInteractor, parentPanel, message);
  }

  /**
   * Displays a message indicating a not successful action.
   *
   * @param errorMessage        the error message to be displayed
   * @param isCancellationError if true, this message communicates a cancellation, not an error
   * @param allowRetry          a flag indicating whether a retry option should be provided
   */
  public void showMessageForNotSuccessfulAction(String errorMessage, boolean isCancellationError, boolean allowRetry) {
    SwingUtilities.invokeLater(() -> {
      hideAssitantProgress();
      // The error panel goes below the streaming assistant area, which is kept so Retry can remove
      // both.
      conversationMessagesConstraints.gridy++;
      addNotSuccessfulMessageToConversationGUI(errorMessage, isCancellationError, allowRetry);
    });
  }
  
  /**
   * Hides the progress animation when the action is stopped.
   */
  public void notifyActionStopped() {
    SwingUtilities.invokeLater(() -> hideAssitantProgress()); 
  }
  
  /**
   * Sets the displayed messages in the chat panel
   * based on the conversation messages provided in the given ChatModel.
   *
   * @param newModel model for the conversation that we want to display
   */
  public void setModel(ChatModel newModel) {
    // Construct the message.
    if (!newModel.isUserInitiative()) {
      // An action chat shows a synthetic user message built from the action description. It is not
      // part of the stored messages.
      Message message = constructDisplayMessageForOxygenInitiatives(newModel.getActionDetails());
      // add User Message.
      addMessageToConversationGUI(new ChatMessage(message), true);

    }
    
    List<Message> chatMessages = newModel.getChatMessages();
    if (chatMessages != null) {
      // Initialize the Messages.
      for (int i = 0; i < chatMessages.size(); i++) {
        Message message = chatMessages.get(i);
        // Only a leading non-user message is treated as the first message for the action.
        boolean showEditButton = i == 0 && message.getRole() != RoleType.USER;
        addMessageToConversationGUI(new ChatMessage(message), showEditButton);
      }
    }
  }
  
  @Override
  public void editMessage(JPanel messagePanel, String newText) {
    if (this.messagesPanel instanceof JPanel) {

      int editedComponentIndex = findMessagePanelIndex(messagePanel, messagesPanel);
      
      // This is a copy of the model's index, trimmed below and then handed back through
      // ChatModel.editMessage.
      List<Integer> currentIndexListToLastElem = chatSender.getChatModel().getIndex();
      
      // Drop the index entries that lie after the edited message.
      for(int i = currentIndexListToLastElem.size() - 1; i > editedComponentIndex - chatSender.getChatModel().getInitialMessages().size(); i--) {
          currentIndexListToLastElem.remove(i);
      }
      
      // Clean up all message panels after and including the edited one. 
      for(int i = messagesPanel.getComponentCount()-1; i >= editedComponentIndex; i--) {
        this.messagesPanel.remove(editedComponentIndex);
      }
      
      Message editedMessage = new Message(RoleType.USER, newText);
      chatSender.getChatModel().editMessage(currentIndexListToLastElem, editedMessage);
      
      // Show the edited message and an empty assistant area for the new response.
      addStartChatMessagesForUserMessage(editedMessage);
      
      // Submitting runs after the edited message and empty assistant area are in place, because
      // addStartChatMessagesForUserMessage finishes synchronously.
      chatSender.submitChatMessages();
    }
  }
  
  /**
   * Helper function to fetch the index of the MessagePanel to edit.
   *
   * @param messagePanel The JPanel to search for in the messagesPanel.
   * @param messagesPanel The Container holding all the message panels.
   * @return The index of the messagePanel in the messagesPanel, or the number of components if not found.
   */
  
  private int findMessagePanelIndex(JPanel messagePanel, java.awt.Container messagesPanel) {
      Component[] components = messagesPanel.getComponents();
      int editedComponentIndex = 0;
      // Only identity is compared, not equality, so a different panel with the same content never
      // matches.
      for (editedComponentIndex = 0; editedComponentIndex < components.length; editedComponentIndex++) {
          if(components[editedComponentIndex] instanceof JPanel) {
            JPanel panel = (JPanel) components[editedComponentIndex];
            if(panel == messagePanel) {
              return editedComponentIndex;
            }
          }
      }
      
      // When nothing matches, the loop ends with the component count, a position past the last
      // panel.
      return editedComponentIndex;
  }

}
