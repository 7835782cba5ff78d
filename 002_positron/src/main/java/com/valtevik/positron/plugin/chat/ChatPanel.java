package com.valtevik.positron.plugin.chat;

import com.jidesoft.swing.JideSplitPane;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.Completion;
import com.valtevik.positron.core.positron.DocumentDetailsProvider;
import com.valtevik.positron.core.positron.PositronAICompletionDetailsProvider;
import com.valtevik.positron.core.positron.actions.ActionInteractor;
import com.valtevik.positron.core.positron.actions.DefaultActionInteractor;
import com.valtevik.positron.core.positron.actions.DefaultActionInteractorProvider;
import com.valtevik.positron.plugin.MessagePresenter;
import com.valtevik.positron.plugin.ReportsPresenter;
import com.valtevik.positron.plugin.ShowViewAction;
import com.valtevik.positron.plugin.UndoRedoSupportInstaller;
import com.valtevik.positron.plugin.chat.actions.ActionPanelUpdater;
import com.valtevik.positron.plugin.chat.editorvariables.EditorVariablesExpandException;
import com.valtevik.positron.plugin.chat.editorvariables.EditorVariablesManager;
import com.valtevik.positron.plugin.chat.favorites.FavoritesManager;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.ui.ScrollablePanel;
import com.valtevik.positron.plugin.util.Colors;
import com.valtevik.positron.plugin.util.Icons;
import com.valtevik.positron.plugin.util.UIUtil;
import com.valtevik.positron.utilities.json.Message;
import com.valtevik.positron.utilities.json.RoleType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.basic.util.PlatformDetector;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;
import ro.sync.ui.theme.SAThemeColorProvider;

/**
 * Chat panel.<br>
 *
 */
public class ChatPanel extends JPanel implements ChatInteractor {
  /**
   * Shows a progress indicator while waiting for the AI response.
   */
  private final class ChatMessageProgress {
    private JPanel currentProgressPanel;
    
    public void start() {
      currentProgressPanel = new JPanel(new GridBagLayout());
      currentProgressPanel.setOpaque(false);

      JLabel roleLabel = new JLabel("AI Positron");
      roleLabel.setFont(roleLabel.getFont().deriveFont(Font.BOLD));
      
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      currentProgressPanel.add(roleLabel, gbc);

      JLabel progressLabel = new JLabel();
      progressLabel.setIcon(Icons.loadAnimatedIcon("/images/AnimatedDots1-2-3.gif"));
      gbc.gridy++;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      currentProgressPanel.add(progressLabel, gbc);

      // messagesPanel is the current panel displayed inside messagesPanelScrollPane.
      messagesPanel.add(currentProgressPanel, conversationMessagesConstraints);

      // Update the current panel used in messagesPanelScrollPane.
      messagesPanel.scrollRectToVisible(currentProgressPanel.getBounds());
    }
    
    public void stop() {
      // This does nothing if start() has never run or the messages panel does not exist yet.
      // Calling it twice is harmless because removing a component that is no longer present has no
      // effect.
      if (messagesPanel == null || currentProgressPanel == null) {
        return;
      }
      
      messagesPanel.remove(currentProgressPanel);
      messagesPanel.revalidate();
      messagesPanel.repaint();
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(ChatPanel.class.getName());
  
  /**
   * Panels preferred width.
   */
  private static final int PANELS_PREFERRED_WIDTH = 330;
  /**
   * Scroll panes minimum width.
   */
  private static final int SCROLL_PANES_MIN_WIDTH = 200;
  /**
   * Messages panel minimum height.
   */
  private static final int MESSAGES_PANE_MIN_HEIGHT = 100;
  /**
   * User input text area minimum number of lines.
   */
  private static final int USER_INPUT_MIN_NO_OF_LINES = 3;
  /**
   * <code>KeyStroke</code> identifier.
   */
  private static final String SUBMIT_SHORTCUT = "submitShortcut";
  /**
   * Plugin resource bundle.
   */
  private final PluginResourceBundle resourceBundle;
  /**
   * User input text area.
   */
  private JTextArea userInputTextArea;
  
  private PositronAICompletionDetailsProvider aiCompletionProvider;
  /**
   * Messages panel.<br>
   * <ul>
   *   <li>It is the viewport view of the messages scroll pane.</li>
   *   <li>It contains the chat messages panels.</li>
   * </ul>
   */
  private JPanel messagesPanel;
  /**
   * Chat model.
   */
  private ChatModel chatModel;
  /**
   * GridBagConstraints used when adding a message to the conversation.
   */
  private GridBagConstraints conversationMessagesConstraints = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, UIUtil.getSpacingInsets(), 0, 0);
  /**
   * New chat button.
   */
  private JButton newChatButton;
  /**
   * Action for the submit shortcut.
   */
  private AbstractAction sendAction;
  /**
   * Editor variables split menu button.
   */
  private SplitMenuButton editorVarsSplitMenuButton;
  /**
   * <code>true</code> if there is a submit request being processed.
   */
  private boolean isRequestBeingProcessed;
  /**
   * Standalone plugin workspace.
   */
  private StandalonePluginWorkspace pluginWorkspaceAccess;
  /**
   * Theme color provider.
   */
  private SAThemeColorProvider themeColorProvider = new SAThemeColorProvider();
  /**
   * Progress indicator for the current request.
   */
  private ChatMessageProgress currentProgressManager;
  /** 
   * Used to access the default action context.
   */
  private DefaultActionInteractorProvider defaultActionInteractor;
  /**
   * Action interactor.<br>
   * Used in the custom action context where the user workflow is constrained.
   */
  private ActionInteractor actionInteractor;
  /**
   * Holds and manages the reports.
   */
  private ReportsPresenter reportsPresenter;
  
  /**
   * Constructor.
   *
   * @param pluginWorkspaceAccess Plugin workspace access.
   * @param aiCompletionProvider The AI server access.
   * @param defaultActionInteractor Used to access the default action context.
   */
  public ChatPanel(StandalonePluginWorkspace pluginWorkspaceAccess,
      PositronAICompletionDetailsProvider aiCompletionProvider,
      DefaultActionInteractorProvider defaultActionInteractor
      ) {
    this.pluginWorkspaceAccess = pluginWorkspaceAccess;
    this.defaultActionInteractor = defaultActionInteractor;
    
    this.resourceBundle = pluginWorkspaceAccess.getResourceBundle();
    
    this.aiCompletionProvider = aiCompletionProvider;
    
    createUIComponents();
    
    // The listener is installed recursively on the components that exist at this point. Message
    // panels added later do not receive it.
    installFocusListener(this, new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // When focus is gained, we move it to the text area input.
        userInputTextArea.requestFocusInWindow();
      }
    });
  }
  
  /**
   * Creates UI components.
   */
  private void createUIComponents() {
    int eastWithoutDisclaimerLabelTop = 5;
    int eastWithoutDisclaimerLabelLeft = 5;
    setLayout(new BorderLayout());

    currentProgressManager = new ChatMessageProgress();

    // Create top panel components
    JPanel topPanel = createTopPanel();

    // Create user input panel components
    JPanel userInputPanel = createUserInputPanel();

    // The preferred heights of 600 and 150 set the initial split between messages and input at
    // about 4:1.
    topPanel.setPreferredSize(new Dimension(PANELS_PREFERRED_WIDTH, 600));
    userInputPanel.setPreferredSize(new Dimension(PANELS_PREFERRED_WIDTH, 150));
    // Create a split pane and add the top and bottom panels
    JideSplitPane splitPane = new JideSplitPane(JSplitPane.VERTICAL_SPLIT);
    splitPane.add(topPanel);
    splitPane.add(userInputPanel);
    splitPane.setContinuousLayout(true);
    
    add(splitPane, BorderLayout.CENTER);
    
    JTextArea disclaimerLabel = new MultilineLabel(resourceBundle.getMessage("Answers_provided_by_ai"));
    disclaimerLabel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 0, 0, 0,Colors.INFO_PANEL_TOP_BORDER), 
        BorderFactory.createEmptyBorder(eastWithoutDisclaimerLabelTop, eastWithoutDisclaimerLabelLeft, eastWithoutDisclaimerLabelTop, eastWithoutDisclaimerLabelLeft)));
    // Disabling the label gives the disclaimer the muted disabled look.
    disclaimerLabel.setEnabled(false);
    add(disclaimerLabel, BorderLayout.SOUTH);
  }

  /**
   * Creates the top panel.<br>
   * The top panel contains:
   * <ul>
   *   <li>the new chat button</li>
   *   <li>the messages panel</li>
   * </ul>
   * 
   * @return The top panel, including the new chat button and the messages panel.
   */
  private JPanel createTopPanel() {
    JPanel topPanel = new JPanel(new GridBagLayout());
    
    JPanel clearChatButtonPanel = createNewChatButtonPanel();

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // macOS uses the shared spacing insets, and other platforms use no top inset.
    gbc.insets = PlatformDetector.isMacOS()? UIUtil.getSpacingInsets() : new Insets(0, 5, 5, 5);
    topPanel.add(clearChatButtonPanel, gbc);

    JScrollPane messagesPanelScrollPane = createMessagesPanel();

    gbc.gridy++;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(0, 5, 0, 5);
    topPanel.add(messagesPanelScrollPane, gbc);
    
    return topPanel;
  }

  /**
   * Creates the new chat button panel.<br>
   * 
   * @return The new chat button panel.
   */
  private JPanel createNewChatButtonPanel() {
    JPanel buttonsPanel = new JPanel(new GridBagLayout());
    
    JPanel filler = new JPanel();
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1;
    constr.fill = GridBagConstraints.HORIZONTAL;
    buttonsPanel.add(filler, constr);
    
    String newChatLabel = resourceBundle.getMessage("New_chat");
    newChatButton = OxygenUIComponentsFactory.createToolbarButton(
        new AbstractAction(newChatLabel, Icons.loadIcon("/images/NewChat16.png")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            // The clear is deferred until the current action event has finished.
            SwingUtilities.invokeLater(() -> clearChat());
          }
        }, false);
    constr.gridx++;
    constr.weightx = 0;
    constr.fill = GridBagConstraints.NONE;
    buttonsPanel.add(newChatButton, constr);
    // Ignore the enabled state. It needs to be updated only once the AI Server really responds.
    newChatButton.setEnabled(false);
    
    JButton showActivityBtn = OxygenUIComponentsFactory.createToolbarButton(
        new ShowViewAction(pluginWorkspaceAccess,
            "PositronReportsPluginViewID", 
            resourceBundle.getMessage("Show_activity_history"), 
            "/images/DockableFrameAIActivity16.png"), 
        false);
    constr.gridx++;
    buttonsPanel.add(showActivityBtn, constr);
    
    
    return buttonsPanel;
  }

  /**
   * Clears the chat.
   */
  private void clearChat() {
    newChatButton.setEnabled(false);
    
    messagesPanel.removeAll();
    messagesPanel.revalidate();
    
    // Clearing the model makes the next submit start a new default chat. Clearing the interactor
    // returns to the default action context.
    chatModel = null;
    actionInteractor = null;
    
    // This re-enables the editor variables button now that the action interactor is null.
    reconfigureEnabledUseSelectionAction();
  }
  
  /**
   * Creates the messages panel.<br>
   * 
   * <p>
   * The messages panel contains, at a given time, the messages panel of current chat, which in turn
   * contains all the conversation messages.
   * </p>
   * 
   * @return The messages panel.
   */
  private JScrollPane createMessagesPanel() {
    messagesPanel = new ScrollablePanel(true);
    // Initialize the messages panel as empty.
    messagesPanel.setLayout(new GridBagLayout());
    int[] bgColor = themeColorProvider.getTextComponentsBackgroundColor();
    // The provider returns RGB components in indexes 0, 1 and 2.
    messagesPanel.setBackground(new Color(bgColor[0], bgColor[1], bgColor[2]));
    
    // Accessibility.
    AccessibleContext accessibleContext = messagesPanel.getAccessibleContext();
    accessibleContext.setAccessibleName("Chat panel");
    accessibleContext.setAccessibleDescription("This panel presents the current conversation between you and "
        + "the Positron artificial-intelligence-based platform.");

    JScrollPane messagesPanelScrollPane = OxygenUIComponentsFactory.createScrollPane(messagesPanel,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    messagesPanelScrollPane.setMinimumSize(new Dimension(SCROLL_PANES_MIN_WIDTH, MESSAGES_PANE_MIN_HEIGHT));
    // One scroll step moves the view by 10 pixels.
    messagesPanelScrollPane.getVerticalScrollBar().setUnitIncrement(10);
    return messagesPanelScrollPane;
  }
  
  /**
   * Creates the panel used for the user input.<br>
   * <p>The user input panel contains:</p>
   * <ul>
   *   <li>the user input text area</li>
   *   <li>the send button</li>
   * </ul>
   * 
   * @return The panel used to input the user message.
   */
  private JPanel createUserInputPanel() {
    JPanel userInputPanel = new JPanel(new GridBagLayout());
    
    userInputTextArea = createUserInputTextArea();
    JScrollPane inputTextAreaScrollPane = OxygenUIComponentsFactory.createScrollPane(userInputTextArea,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1;
    constr.weighty = 1;
    constr.gridwidth = 4;
    constr.fill = GridBagConstraints.BOTH;
    constr.insets = new Insets(0, 5, 5, 5);
    userInputPanel.add(inputTextAreaScrollPane, constr);
    
    int fontHeight = userInputTextArea.getFontMetrics(userInputTextArea.getFont()).getHeight();
    // The minimum height is three lines of text, for example 3 × 16 px font height = 48 px.
    inputTextAreaScrollPane.setMinimumSize(new Dimension(SCROLL_PANES_MIN_WIDTH, USER_INPUT_MIN_NO_OF_LINES * fontHeight));

    // Add favorites split menu button
    constr.gridy++;
    constr.gridwidth = 1;
    constr.weightx = 0;
    constr.weighty = 0;
    constr.fill = GridBagConstraints.NONE;
    constr.anchor = GridBagConstraints.EAST;
    SplitMenuButton favoritesSplitMenuButton = new FavoritesManager().createFavoritesDropDown(pluginWorkspaceAccess, 
        pluginWorkspaceAccess.getResourceBundle(), userInputTextArea);
    userInputPanel.add(favoritesSplitMenuButton, constr);
    // Add editor variables split menu button.
    constr.gridx++;
    editorVarsSplitMenuButton = EditorVariablesManager.createEditorVariablesDropDown(
        pluginWorkspaceAccess.getResourceBundle(), userInputTextArea);
    userInputPanel.add(editorVarsSplitMenuButton, constr);
    
    JPanel filler = new JPanel();
    constr.gridx++;
    constr.weightx = 1;
    constr.fill = GridBagConstraints.HORIZONTAL;
    userInputPanel.add(filler, constr);
    
    // Create the send action.
    sendAction = new AbstractAction(resourceBundle.getMessage("Send")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        performSubmitAction();
      }
    };
    // Any property change fires this, including the enabled changes made by the document listener
    // and by done(). That keeps the editor variables button in step with the send state.
    sendAction.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // Update the 'Use current selection' when any property of the user input action updates. 
        reconfigureEnabledUseSelectionAction();
      }
    });
    sendAction.setEnabled(false);
    JButton sendButton = OxygenUIComponentsFactory.createButton(sendAction);
    constr.gridx++;
    constr.anchor = GridBagConstraints.EAST;
    constr.weightx = 0;
    constr.fill = GridBagConstraints.NONE;
    userInputPanel.add(sendButton, constr);
    // Repeated clicks within 700 ms are treated as one click, which avoids sending the same
    // request twice.
    sendButton.setMultiClickThreshhold(700);
    setSubmitKeyboardShortcut(sendButton);
    
    userInputTextArea.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
      }
      
      @Override
      public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
      }
      
      @Override
      public void changedUpdate(DocumentEvent e) {
        // Update the send button enabled state dynamically.
        sendAction.setEnabled(hasUserProvidedInput() && !isRequestBeingProcessed);
      }
    });
    
    return userInputPanel;
  }
  
  /**
   * Performs the submit action.
   */
  private void performSubmitAction() {
    // In the default chat the action ID not relevant, the message is relevant.
    if (chatModel == null) {
      // A null model means no chat is active, either at startup or after a clear. The default chat
      // then gets a fresh model with empty message lists and no parameters.
      chatModel = new ChatModel("pseudoaction.chat.message", 
          "Chat message pseudo-action.", 
          new ArrayList<>(), 
          new ArrayList<>(), 
          new HashMap<>());
    }
    try {
      // The input is trimmed before editor variables are expanded. If expansion fails, nothing is
      // added to the model or the GUI and the text area keeps the user's input. A default model
      // created just above stays in place.
      String userInput = EditorVariablesManager.expandEditorVariables(pluginWorkspaceAccess.getResourceBundle(), 
          defaultActionInteractor, userInputTextArea.getText().trim());
      Message userMessage = new Message(RoleType.USER, userInput);
      // This captures the list of the model that was current when the request was sent. If the
      // chat is cleared or restarted while the request is pending, the response goes into this old
      // list, not into the new model.
      final List<Message> chatMessages = chatModel.getChatMessages();
      chatMessages.add(userMessage);
      addMessageToConversationGUI(new ChatMessage(userMessage));
      // reportsPresenter must have been set through setReportsPresenter before the first submit,
      // because it is dereferenced here without a check.
      reportsPresenter.appendReport("\n" + resourceBundle.getMessage("Me") + ":\n" + 
          userInput + "\n", MessagePresenter.UpdateReportSpeed.INSTANT);
      
      SwingWorker<Optional<String>, Void> swingWorker = new SwingWorker<Optional<String>, Void>() {
        @Override
        protected Optional<String> doInBackground() throws Exception {
          // The progress start is posted from the worker thread. Since it is queued before done()
          // is scheduled, the indicator is added before done() removes it.
          SwingUtilities.invokeLater(() -> currentProgressManager.start());
          // Send the discussion to the AI server.
          return sendUserMessageToAIServer();
        }
        
        @Override
        protected void done() {
          try {
            // The indicator is removed before get(), so it disappears whether the request
            // succeeded, returned nothing or threw.
            currentProgressManager.stop();
            // get() rethrows anything thrown by doInBackground, including
            // CannotComputeCompletionDetailsException and StoppedByUserException, wrapped in an
            // ExecutionException.
            Optional<String> response = get();
            if (response.isPresent()) {
              Message assistantMessage = new Message(RoleType.ASSISTANT, response.get());
              chatMessages.add(assistantMessage);
              addMessageToConversationGUI(new ChatMessage(assistantMessage));
              reportsPresenter.appendReport("\n" + "AI Positron:\n" + 
                  response.get() + "\n", MessagePresenter.UpdateReportSpeed.FAST);
            } else {
              // An empty Optional means there was no completion or it had null content. The user
              // message just added is then dropped from the model by
              // showAIAssistantMessageForNotSuccessfulAction.
              showAIAssistantMessageForNotSuccessfulAction(
                  resourceBundle.getMessage("Something_went_wrong")+ " " + resourceBundle.getMessage("Please_try_again"));
            }
            newChatButton.setEnabled(true);
          } catch (InterruptedException e) {
            logger.warn("Thread interrupted", e);
            showAIAssistantMessageForNotSuccessfulAction(
                resourceBundle.getMessage("Something_went_wrong")+ " " + resourceBundle.getMessage("Please_try_again"));
            // The interrupt flag is restored so code further up the event thread can still see it.
            Thread.currentThread().interrupt();
          } catch (ExecutionException e) {
            showAIAssistantMessageForNotSuccessfulAction( e.getCause().getMessage());
          } finally {
            // This runs on every outcome. Send is re-enabled only if the user typed non-blank text
            // while the request was running.
            isRequestBeingProcessed = false;
            sendAction.setEnabled(hasUserProvidedInput());
          }
        }
      };
      
      // Clearing the text fires the document listener, which disables send because the input is
      // empty. The flag is then set so that typing during the request cannot re-enable send until
      // done() clears it.
      userInputTextArea.setText("");
      sendAction.setEnabled(false);
      isRequestBeingProcessed = true;
      
      swingWorker.execute();
    } catch (EditorVariablesExpandException ex) {
      pluginWorkspaceAccess.showInformationMessage(ex.getMessage());
    }
  }

  /**
   * Sends a user message to the AI server.
   * 
   * @return The response.
   * 
   * @throws CannotComputeCompletionDetailsException When the completion cannot be computed.
   * @throws StoppedByUserException When the request is stopped by the user.
   */
  private Optional<String> sendUserMessageToAIServer() throws CannotComputeCompletionDetailsException, StoppedByUserException {
    Optional<String> response = Optional.empty();

    // A new list is built so the model lists are not modified. Initial messages always come before
    // the conversation messages in the request.
    List<Message> inputMessages = new ArrayList<>(chatModel.getInitialMessages());
    inputMessages.addAll(chatModel.getChatMessages());
    
    Completion completion = aiCompletionProvider.executeAction(
        chatModel.getActionID(),
        inputMessages, 
        chatModel.getActionParameters());
    // A null completion or null content both yield an empty result. The caller shows the generic
    // "try again" message in that case.
    if (completion != null && completion.getContent() != null) {
      response = Optional.of(completion.getContent());  
    }
    return response;
  }

  /**
   * Adds the message to the conversation for the current chat.
   * 
   * @param chatMessage Chat message.
   */
  private void addMessageToConversationGUI(ChatMessage chatMessage) {
    JPanel currentMessagePanel = new JPanel(new BorderLayout());
    currentMessagePanel.setOpaque(false);
    
    // The panel content.
    JPanel centerPanel = new JPanel(new GridBagLayout());
    centerPanel.setOpaque(false);

    Message message = chatMessage.getMessage();
    RoleType messageRole = message.getRole();
    
    // Role label
    JLabel roleLabel = new JLabel(messageRole == RoleType.USER? resourceBundle.getMessage("Me") : "AI Positron");
    roleLabel.setFont(roleLabel.getFont().deriveFont(Font.BOLD));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    
    centerPanel.add(roleLabel, gbc);

    // Message content.
    JTextArea messageContentTextArea = new JTextArea();
    messageContentTextArea.setText(message.getContent());
    messageContentTextArea.setEditable(false);
    messageContentTextArea.setLineWrap(true);
    messageContentTextArea.setWrapStyleWord(true);
    
    gbc.gridy++;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    centerPanel.add(messageContentTextArea, gbc);

    // Add the message content to the message panel.
    currentMessagePanel.add(centerPanel, BorderLayout.CENTER);

    // Update the action interactor status for normal assistant messages.
    if (messageRole == RoleType.ASSISTANT 
        && chatMessage.getType() == ChatMessage.MessageType.NORMAL) {
      // Only normal assistant replies are passed to the updater. Error bubbles and user messages
      // never are.
      updateActionInteractorInternal(currentMessagePanel, message, actionInteractor);
    }

    // Add the message panel to the current panel.
    messagesPanel.add(currentMessagePanel, conversationMessagesConstraints);
    // Each message gets its own GridBag row, so messages stack top to bottom. clearChat does not
    // reset this counter, so after a clear new rows continue from the old index.
    conversationMessagesConstraints.gridy++;
    // The view scrolls only to assistant messages, and user messages do not move the view.
    if (messageRole == RoleType.ASSISTANT) {
      // Scroll to the last assistant's message.
      messagesPanel.scrollRectToVisible(currentMessagePanel.getBounds());
    }
  }
  
  /**
   * Sets a keyboard shortcut.
   * 
   * @param submitButton The submit button.
   */
  private void setSubmitKeyboardShortcut(JButton submitButton) {
    // This code register the 'accelerator'.
    int modifierKey = PlatformDetector.isMacOS()? KeyEvent.META_DOWN_MASK : KeyEvent.CTRL_DOWN_MASK;
    // The shortcut is Cmd+Enter on macOS and Ctrl+Enter elsewhere. It is bound WHEN_FOCUSED, so it
    // only works while the input area has focus.
    KeyStroke submitKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, modifierKey);
    userInputTextArea.getInputMap(JComponent.WHEN_FOCUSED).put(submitKeyStroke, SUBMIT_SHORTCUT);
    userInputTextArea.getActionMap().put(SUBMIT_SHORTCUT, sendAction);
    // This code below is just to display the shortcut on the tooltip.
    sendAction.putValue(Action.ACCELERATOR_KEY, submitKeyStroke);
    // With an English locale outside macOS this produces a tooltip such as "Send (Ctrl+Enter)".
    submitButton.setToolTipText(sendAction.getValue(Action.NAME) + " (" + 
            (PlatformDetector.isMacOS() ? 
                UIUtil.getMacOSKeyModifiersSymbol(submitKeyStroke.getModifiers()): 
                InputEvent.getModifiersExText(submitKeyStroke.getModifiers())) 
            + "+" + KeyEvent.getKeyText(submitKeyStroke.getKeyCode()) + ")");
  }

  
  /**
   * Creates the text area used as user input.
   * 
   * @return The text area for the user input.
   */
  private JTextArea createUserInputTextArea() {
    // Create user input text area.
    JTextArea textArea = new JTextArea() {
      
      /**
       * Placeholder hint.
       */
      String hint = resourceBundle.getMessage("User_input_area_placeholder");
      /**
       * Paints this component.
       * 
       * @param g The <code>Graphics</code> context in which to paint.
       */
      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The hint is painted only when the area is enabled, unfocused and empty.
        if (isEnabled() && !hasFocus()) {
          Document document = getDocument();
          if (document != null && document.getLength() == 0) {
            // Draw placeholder.
            UIUtil.drawPlaceholder(this, g, hint);
          }
        }
      }
    };
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
    // Install shortcuts and undo/redo support
    UndoRedoSupportInstaller.install(textArea);
    
    // Add a focus listener to repaint the text component and show the placeholder when focus is lost
    textArea.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        // Repainting on focus loss lets the placeholder show again when the area is empty.
        textArea.repaint();
      }
    });
    
    // Accessibility.
    AccessibleContext accessibleContext = textArea.getAccessibleContext();
    accessibleContext.setAccessibleName("User input");
    accessibleContext.setAccessibleDescription("Use this input text area to send requests to "
        + "the Positron artificial-intelligence-based platform.");

    return textArea;
  }
  
  /**
   * @return <code>true</code> if the user has provided non-blank input.
   */
  private boolean hasUserProvidedInput() {
    return !userInputTextArea.getText().trim().isEmpty();
  }
  
  /**
   * Installs a focus listener.
   * 
   * @param comp          Chat panel component.
   * @param focusListener Focus listener.
   */
  private void installFocusListener(Component comp, FocusListener focusListener) {
    comp.addFocusListener(focusListener);
    
    // Check if the component is a 'Container'
    if (comp instanceof Container) {
        // The walk is depth-first over every nested container, so each existing descendant gets
        // the same listener instance.
        Container container = (Container) comp;
        
        // Get the number of components in the 'Container'
        int componentCount = container.getComponentCount();
        
        // Iterate through all the components in the 'Container'
        for (int i = 0; i < componentCount; i++) {
            Component child = container.getComponent(i);
            
            // Recursively install the listener on the children
            installFocusListener(child, focusListener);
        }
    }
  } 

  /**
   * 
   * Update the document information on the panel
   * @param parentPanel The panel to update.
   * @param message                The current action message.
   * @param actionInteractor       The action interactor.
   */
  private void updateActionInteractorInternal(JPanel parentPanel, Message message, ActionInteractor actionInteractor) {
    if (actionInteractor == null) {
      DefaultActionInteractor defaultInteractor = defaultActionInteractor.getDefaultActionInteractor();
      // When there is no interactor, the default one is used only if a document is open. Otherwise
      // null is passed to the updater.
      actionInteractor = defaultInteractor.isDocumentOpened() ? defaultInteractor : null;
    }
    ActionPanelUpdater.updateActionInteractor(
        resourceBundle, 
        actionInteractor, 
        parentPanel,
        message);
  }
  
  /**
   * The details provider argument is not used. Every change is handled the same way.
   */
  public void editorContextChanged(DocumentDetailsProvider documentDetailsProvider) {
    editorContextChanged();
  }

  @Override
  public void startChatForAction(
      String actionID, 
      String actionDescription, 
      Map<String, String> actionParameters) {
    
    if (!isShowing()) {
      pluginWorkspaceAccess.showView("PositronPluginChatViewID", false);
    }
    
    try {
      // SwingUtilities.invokeAndWait throws an Error when called on the event dispatch thread, so
      // this method has to be called from another thread. Waiting here also makes clearChat, which
      // sets chatModel to null, finish before the new model is assigned below.
      SwingUtilities.invokeAndWait(this::clearChat);
    } catch (InvocationTargetException e) {
      logger.error(e.getMessage(), e);
    } catch (InterruptedException e) {
      logger.error(e.getMessage(), e);
      Thread.currentThread().interrupt();
    }
    
    // This is assigned after the clear has completed, so clearChat cannot reset it.
    // setInitialActionMessages and showAIAssistantMessage rely on this model being present.
    this.chatModel = new ChatModel(actionID, actionDescription, new ArrayList<>(), new ArrayList<>(), actionParameters); 
    
    Message message = new Message(RoleType.USER, actionDescription);
    // Add the message to the GUI and show the progress.
    SwingUtilities.invokeLater(() -> {
      addMessageToConversationGUI(new ChatMessage(message));
      // This runs on the event dispatch thread after the action description bubble, so the
      // indicator appears below it.
      currentProgressManager.start();
    });
  }

  @Override
  public void setInitialActionMessages(List<Message> messages) {
    // This expects startChatForAction to have run first, because chatModel is dereferenced without
    // a null check.
    this.chatModel.getInitialMessages().addAll(messages);
  }

  @Override
  public void showAIAssistantMessage(
      ActionInteractor actionInteractor, 
      Message message) {
    // Set the action interactor.
    this.actionInteractor = actionInteractor;
    // Add the message to the chat.
    this.chatModel.getChatMessages().add(message);
    
    SwingUtilities.invokeLater(() -> {
      pluginWorkspaceAccess.showView("PositronPluginChatViewID", true);
      currentProgressManager.stop();
      addAIAssistantMessageToChatAndEnableClearChat(new ChatMessage(message));
      reconfigureEnabledUseSelectionAction();
    });
  }

  /**
   * Handled an editor context change.
   */
  private void editorContextChanged() {
    // Back to the default action context when editor context changes.
    actionInteractor = null;
    // This is called after the interactor is cleared, so the editor variables button is enabled
    // again.
    reconfigureEnabledUseSelectionAction();
    DefaultActionInteractor defaultAction = defaultActionInteractor.getDefaultActionInteractor();
    
    // Update the actions states
    ActionPanelUpdater.updateAllActions(
        resourceBundle,
        defaultAction.isDocumentOpened()? defaultAction : null,
            this);
  }

  @Override
  public void showAIAssistantMessageForNotSuccessfulAction(String message) {
    // Present the error message.
    SwingUtilities.invokeLater(() -> {
      pluginWorkspaceAccess.showView("PositronPluginChatViewID", true);
      currentProgressManager.stop();
      addAIAssistantMessageToChatAndEnableClearChat(
          new ChatMessage(
              new Message(RoleType.ASSISTANT, message), 
              ChatMessage.MessageType.ERROR));
    });
    // The removal runs immediately on the calling thread, while the error bubble is posted to the
    // event dispatch thread. The rule is that the last entry is the user message that got no
    // answer. An empty list or a null model leaves nothing to remove.
    if (chatModel != null) {
      final List<Message> chatMessages = chatModel.getChatMessages();
      // If there is an error the last message is from the user and was not processed successfully.
      if (!chatMessages.isEmpty()) {
        chatMessages.remove(chatMessages.size() - 1);
      }      
    }
  }
  
  /**
   * Adds the message to the chat and enables the clear chat button.
   * 
   * @param chatMessage Chat message.
   */
  private void addAIAssistantMessageToChatAndEnableClearChat(ChatMessage chatMessage) {
    addMessageToConversationGUI(chatMessage);
    newChatButton.setEnabled(true);
  }

  @Override
  public void notifyActionStopped() {
    SwingUtilities.invokeLater(() -> {
      currentProgressManager.stop();
    });
  }
  
  /**
   * Reconfigures the enabled state of the input variables action.
   */
  private void reconfigureEnabledUseSelectionAction() {
    // Editor variables are offered only in the default context, meaning no action interactor is
    // set, and only while the input is editable.
    editorVarsSplitMenuButton.setEnabled(userInputTextArea.isEditable() && actionInteractor == null);
  }
  
  /**
   * Sets the reports presenter.
   * 
   * @param reportsPresenter Reports presenter.
   */
  public void setReportsPresenter(ReportsPresenter reportsPresenter) {
    this.reportsPresenter = reportsPresenter;
  }
}
