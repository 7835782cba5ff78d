package com.valtevik.positron.plugin.chat;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.api.connector.dto.AssistantMessage;
import com.valtevik.positron.api.connector.dto.CompletionChunk;
import com.valtevik.positron.api.connector.dto.CompletionToolCall;
import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.api.connector.dto.ToolCallResponseMessage;
import com.valtevik.positron.core.AICompletionDetailsProvider;
import com.valtevik.positron.core.AICompletionStreamResponse;
import com.valtevik.positron.core.CannotComputeCompletionDetailsException;
import com.valtevik.positron.core.actions.ActionInteractor;
import com.valtevik.positron.core.actions.DefaultActionInteractor;
import com.valtevik.positron.core.actions.DefaultActionInteractorProvider;
import com.valtevik.positron.core.actions.ParamsExpander;
import com.valtevik.positron.core.actions.ReloadActionsListener;
import com.valtevik.positron.core.actions.types.ReplaceFragmentActionInteractor;
import com.valtevik.positron.core.actions.types.UpdateEntireDocumentActionInteractor;
import com.valtevik.positron.core.actions.validation.PathNodeUtils;
import com.valtevik.positron.core.aiignore.AiIgnoreManager;
import com.valtevik.positron.core.aiignore.AiIgnoreManagerProvider;
import com.valtevik.positron.core.aiignore.OperationCancelledByAiIgnoreException;
import com.valtevik.positron.core.api.CompletionResponseUtil;
import com.valtevik.positron.core.chat.ChatInteractor;
import com.valtevik.positron.core.chat.ProgressActionInteractor;
import com.valtevik.positron.core.interactions.DocumentDetailsProvider;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.responses.handler.ResponseParser;
import com.valtevik.positron.core.service.PositronErrorsUtil;
import com.valtevik.positron.core.service.PositronServiceUtil;
import com.valtevik.positron.core.tools.CannotExecuteFunctionException;
import com.valtevik.positron.core.tools.ChatToolsExecutorListener;
import com.valtevik.positron.core.tools.ContextInfoSession;
import com.valtevik.positron.core.tools.ToolsExecutionCapability;
import com.valtevik.positron.core.tools.ToolsExecutionHandler;
import com.valtevik.positron.core.tools.ToolsSessionManager;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategyUtil;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.functions.SAToolsExecutionHandler;
import com.valtevik.positron.functions.ToolsDocumentsChangesManagerBase;
import com.valtevik.positron.plugin.AIPositronInfoProvider;
import com.valtevik.positron.plugin.CompletionActionsProvider;
import com.valtevik.positron.plugin.chat.actions.ActionPanelUpdater;
import com.valtevik.positron.plugin.chat.actions.AttachFileToChatMessageAction;
import com.valtevik.positron.plugin.chat.editorvariables.EditorVariablesExpandException;
import com.valtevik.positron.plugin.chat.editorvariables.EditorVariablesManager;
import com.valtevik.positron.plugin.chat.editorvariables.EditorVariablesManagerUIHelper;
import com.valtevik.positron.plugin.chat.favorites.FavoritesManager;
import com.valtevik.positron.plugin.chat.history.ChatHistoryOptionsManager;
import com.valtevik.positron.plugin.chat.history.CorrectionMessageNode;
import com.valtevik.positron.plugin.chat.history.MessageNode;
import com.valtevik.positron.plugin.chat.history.ToolCallInfo;
import com.valtevik.positron.plugin.chat.history.ToolsMessageNode;
import com.valtevik.positron.plugin.chat.history.ValidationErrorMessageNode;
import com.valtevik.positron.plugin.chat.quickfind.QuickSearchActionDialog;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.ui.ScrollablePanel;
import com.valtevik.positron.plugin.ui.ThemeColorProvider;
import com.valtevik.positron.plugin.ui.history.HistoryComponent;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.KeyboardUtilities;
import com.valtevik.positron.plugin.util.RecordButtonUtil;
import com.valtevik.positron.plugin.util.UIUtil;
import com.valtevik.positron.utilities.exceptions.AccessDeniedException;
import com.valtevik.positron.utilities.exceptions.InvalidMessageException;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.plaf.BorderUIResource;
import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.execution.StoppedByUserException;
import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;
import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;
import ro.sync.ui.theme.SAThemeColorProvider;

/**
 * Chat panel.
 */
@SuppressWarnings("serial")
public class ChatPanel extends JPanel implements ChatInteractor, ChatMessageSender, ChatUserInputInteractor, ReloadActionsListener, ChatScrollUpdater, ChatImporterExporter {

	/**
	 * This is the distance in pixels from the bottom within which scrolling down turns auto-scroll
	 * back on.
	 */
	private static final int BOTTOM_TOLERANCE_PX = 15;

	/**
	 * Whether the conversation is automatically scrolled to the bottom when new components are added.
	 */
	private boolean isAutoScrollEnabled = true;
	
  private static final Logger logger = LoggerFactory.getLogger(ChatPanel.class.getName());
  
  private static final int PANELS_PREFERRED_WIDTH = 330;
  
  private static final int MESSAGES_PANE_MIN_HEIGHT = 100;
  
  private static final int SCROLL_PANES_MIN_WIDTH = 200;

  /**
   * The translator.
   */
  private static final Translator TRANSLATOR = Translator.getInstance();

  /**
   * Completion details provider.
   */
  private AICompletionDetailsProvider aiCompletionProvider;
  /** Responses panel. */
  private JPanel conversationPanel;

  private ChatModel chatModel;

  private ChatModesContainer newChatButtonContainer;

  /**
   * The panel that contains the buttons for the user input area.
   */
  private JPanel inputAreaButtonsPanel;

  /**
   * The button used to send the user chat message.
   */
  private JButton sendButton;

  /** Button used to stop the currently-processed chat message. */
  private JButton stopButton;

  private SplitMenuButton editorVarsSplitMenuButton;

  /**
   * <code>true</code> when a request is being processed.
   */
  private boolean isRequestBeingProcessed;

  /**
   * Current plugin workspace.
   */
  private StandalonePluginWorkspace pluginWorkspaceAccess;

  /**
   * Color provider.
   */
  private SAThemeColorProvider themeColorProvider = new SAThemeColorProvider();
  private DefaultActionInteractorProvider defaultActionInteractorProvider;
  private ActionInteractor actionInteractor;
  private CompletionActionsManager completionActionsManager;
  private ChatPanelMessageUpdater chatPanelMessageUpdater;
  private ChatActionsAndConversationCardsComponent actionsAndConvesationPanel;
  private ChatSplitPanel chatSplitPanel;
  /**
   * The component in which the user can write input for the AI chat.
   */
  private ChatPanelUserInputComponentWithAutoHeight chatUserInputComponent = null;
  
  private JScrollPane messagesScrollPane;

  /**
   * The history for the chat panel.
   */
  private final HistoryComponent<ChatModel> historyComponent = new HistoryComponent<ChatModel>(ChatHistoryOptionsManager.MAX_ENTRIES) {
    @Override
    public void historyObjectSelected(ChatModel historyModel) {
      // The selected chat is activated later on the event dispatch thread queue.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          setChatModelAsActiveChat(historyModel);
        }
      });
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

  private ProgressActionInteractor progressActionInteractor;

  /**
   * Keeps track if the current chat response was manually stopped by user.
   */
  private AtomicBoolean currentChatResponseWasStoppedByUser = new AtomicBoolean(false);

  /**
   * Manager for the display and interaction with the favorites.
   */
  private FavoritesManager favoritesManager;
  
  private List<Integer> pathToNode;
  
  private DocumentDetailsProvider documentDetailsProvider;
  private CompletionActionsProvider completionActionsProvider;
  
  /**
   * Constructor.
   *
   * @param pluginWorkspaceAccess     Plugin workspace.
   * @param aiCompletionProvider
   * @param favoritesManager
   */
  public ChatPanel(
      StandalonePluginWorkspace pluginWorkspaceAccess,
      AICompletionDetailsProvider aiCompletionProvider,
      FavoritesManager favoritesManager
  ) {
    this.pluginWorkspaceAccess = pluginWorkspaceAccess;
    this.aiCompletionProvider = aiCompletionProvider;
    this.favoritesManager = favoritesManager;
    
    // The panel registers itself as the chat interactor of the changes manager only when
    // document-change support is available.
    if (ToolsSessionManager.getInstance().isToolsDocumentsChangesSupportAvailable()) {
      ((ToolsDocumentsChangesManagerBase) ToolsSessionManager.getInstance().getToolsDocumentsChangesManager()).setChatInteractor(this);
    }
  }

  public void updateCompletionDetailsProvider(AICompletionDetailsProvider completionDetailsProvider) {
    this.aiCompletionProvider = completionDetailsProvider;
    // The microphone button depends on the provider, so its visibility is checked again after a
    // provider change.
    reconfigureRecordMicButton(); // if audio-to-text is supported we will show the button
  }
  
  /**
   * Initialize the UI components.
   *
   * @param completionActionsManager 
   */
  public void initializeUI(CompletionActionsManager completionActionsManager) {
    // This may run only once. A second call throws, because listeners and components would
    // otherwise be created twice.
    if ((this.completionActionsManager == null) && (defaultActionInteractorProvider == null)) {
      this.completionActionsManager = completionActionsManager;
      this.setDefaultActionInteractorProvider(completionActionsManager);
      completionActionsManager.addReloadActionListener(this);

      createChatToolbarComponents();
      createUIComponents();

      // The updater needs conversationPanel, which exists only after createUIComponents.
      chatPanelMessageUpdater = new ChatPanelMessageUpdater(conversationPanel,
          this, this, pluginWorkspaceAccess);

      // Focus the user input component each time.
      installFocusListener(this, new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
          chatUserInputComponent.focusNow();
        }
      });
      
      ChatHistoryOptionsManager.load().forEach(h -> historyComponent.addHistoryObject(h, false));
    } else {
      throw new RuntimeException("The UI is already initialized!");
    }
  }

  /**
   * Create the UI components.
   */
  private void createUIComponents() {
    setLayout(new BorderLayout());

    // the component containing the response messages
    JPanel topPanel = createTopPanel();
    actionsAndConvesationPanel = new ChatActionsAndConversationCardsComponent(topPanel, this.completionActionsManager);
    actionsAndConvesationPanel.setPreferredSize(new Dimension(PANELS_PREFERRED_WIDTH, 600));
    
    // the component to allow the user writing new messages or to use actions
    JPanel userInputPanel = createUserInputPanel();
    userInputPanel.setPreferredSize(new Dimension(PANELS_PREFERRED_WIDTH, 150));
    
    // the split panel
    chatSplitPanel = new ChatSplitPanel(actionsAndConvesationPanel, userInputPanel);
    add(chatSplitPanel, BorderLayout.CENTER);
  }

  private JPanel createTopPanel() {
    JPanel topPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    
    // the component containing the response messages
    JScrollPane messagesPanelScrollPane = createMessagesPanel();
    messagesScrollPane = messagesPanelScrollPane;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.gridwidth = 2;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    topPanel.add(messagesPanelScrollPane, gbc);
    
    return topPanel;
  }

  private void createChatToolbarComponents() {
    newChatButtonContainer = new ChatModesContainer(this.pluginWorkspaceAccess, completionActionsManager, () -> clearChat());
    setEnableHistory(true);
  }

  /**
   * Clears the current chat.
   * @return true if the chat was cleared and a new chat can be started. false otherwise
   */
  public boolean clearChat() {
    // While document changes are still pending after being shown for approval, the chat is left
    // untouched and false is returned.
    if (!clearDocumentsChanges()) {
      return false;
    }
    
    isAutoScrollEnabled = true; // start a new chat
    
    setEnableHistory(true);
    
    // start conversation
    conversationPanel.removeAll();
    conversationPanel.revalidate();
    chatModel = null;
    actionInteractor = null;
    pathToNode = null;
    updateEditorVarsWidgetEnablingState();
    
    actionsAndConvesationPanel.showActionsPanel();
    
    return true;
  }

  /**
   * This shows any pending tool document changes for approval. It returns true when change support
   * is unavailable or no changes remain afterwards.
   */
  private boolean clearDocumentsChanges() {
    ToolsSessionManager toolsSessionManager = ToolsSessionManager.getInstance();
    if (toolsSessionManager.isToolsDocumentsChangesSupportAvailable()) {
      toolsSessionManager.getToolsDocumentsChangesManager().showChangesForApproval();
      if (toolsSessionManager.getToolsDocumentsChangesManager().hasChanges()) {
        return false;
      }
    }
    return true;
  }
  
  private void installAutoScrollLogic(JScrollPane scrollPane) {
    JScrollBar vBar = scrollPane.getVerticalScrollBar();

    // Auto-scroll is turned off only by an upward move and turned back on only near the bottom.
    // Programmatic scrolls to the bottom therefore keep it on.
    vBar.addAdjustmentListener(new AdjustmentListener() {
      // It starts at -1 so that the first event can never count as an upward move.
      int lastScrollValue = -1;

      @Override
      public void adjustmentValueChanged(AdjustmentEvent e) {
        // Events during a thumb drag are skipped, so the decision is taken on release.
        // lastScrollValue is also not updated during the drag.
        if (e.getValueIsAdjusting()) return;

        int value = vBar.getValue();

        if (isAutoScrollEnabled) {
          // Disable autoscroll only if the user scrolls upward
          if (value < lastScrollValue) {
            isAutoScrollEnabled = false;
          }
        } else {
          // Reenable autoscroll only when the user reaches the bottom (with a small tolerance)
          if (!isAutoScrollEnabled) {
            int extent = vBar.getModel().getExtent();
            int maximum = vBar.getMaximum();
            // Example: with maximum 1000 and extent 300, auto-scroll comes back once the value
            // reaches 685 or more, because 685 + 300 is at least 1000 - 15.
            isAutoScrollEnabled = (value + extent >= maximum - BOTTOM_TOLERANCE_PX);
          }
        }

        lastScrollValue = value;
      }
    });
  }
  
  /**
   * Creates the component for displaying the messages and returns the scroll pane which displays it.
   * @return
   */
  private JScrollPane createMessagesPanel() {
    conversationPanel = new ScrollablePanel() {
      @Override
      public void scrollRectToVisible(Rectangle aRect) {
        if (isAutoScrollEnabled) {
          super.scrollRectToVisible(aRect);
        }
      }
    };
    conversationPanel.setLayout(new GridBagLayout());
    int[] bgColor = themeColorProvider.getTextComponentsBackgroundColor();
    conversationPanel.setBackground(new Color(bgColor[0], bgColor[1], bgColor[2]));
    AccessibleContext accessibleContext = conversationPanel.getAccessibleContext();
    accessibleContext.setAccessibleName("Chat panel");
    accessibleContext.setAccessibleDescription(
        "This panel presents the current conversation between you andthe Positron artificial-intelligence-based platform.");
    JScrollPane messagesPanelScrollPane = UIUtil.createScrollPane(conversationPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    messagesPanelScrollPane.setMinimumSize(new Dimension(SCROLL_PANES_MIN_WIDTH, MESSAGES_PANE_MIN_HEIGHT));
    messagesPanelScrollPane.setBorder(new BorderUIResource.MatteBorderUIResource(0, 0, 1, 0, ThemeColorProvider.getInstance().getViewTabsBorderColor()));
    installAutoScrollLogic(messagesPanelScrollPane);
    return messagesPanelScrollPane;
  }

  private JPanel createUserInputPanel() {
    JPanel userInputPanel = new JPanel(new GridBagLayout());
    
    // the actual component for user input
    Runnable onCtrlSpace = new Runnable() {@Override public void run() {
      showQuickSearchActionDialog();
    }};
    
    chatUserInputComponent = new ChatPanelUserInputComponentWithAutoHeight(
        onCtrlSpace,
        new ChatSplitPanelProportionsUpdater() {
          @Override public void setProportions(double[] proportions) {chatSplitPanel.setProportions(proportions);}
          @Override public double[] getProportions() {return chatSplitPanel.getProportions();}
          // The space the input may take is the split panel height minus the buttons row.
          @Override public int getHeightOfResizableComponents() {return chatSplitPanel.getHeight() - inputAreaButtonsPanel.getHeight();}
        }
    );
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1.0;
    constr.weighty = 1.0;
    constr.gridwidth = 6;
    constr.fill = GridBagConstraints.BOTH;
    constr.insets = new Insets(0, 0, 5, 0);
    userInputPanel.add(chatUserInputComponent.getScrollPane(), constr);
    
    // the buttons for the user input area
    constr.gridy ++;
    constr.gridwidth = 1;
    constr.weightx = 0.0;
    constr.weighty = 0.0;
    constr.fill = GridBagConstraints.NONE;
    constr.anchor = GridBagConstraints.EAST; 
    
    inputAreaButtonsPanel = createUserInputToolbarPanel();
    userInputPanel.add(inputAreaButtonsPanel, constr);
    
    // empty filler
    JPanel filler = new JPanel();
    constr.gridx ++;
    constr.weightx = 1.0;
    constr.fill = GridBagConstraints.HORIZONTAL;
    userInputPanel.add(filler, constr);
    
    // the submit button
    constr.anchor = GridBagConstraints.EAST;
    constr.weightx = 0.0;
    constr.fill = GridBagConstraints.NONE;
    constr.gridx ++;
    AbstractAction sendAction = new AbstractAction(TRANSLATOR.getTranslation("Send")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (isConversationJustStarted()) { // if new conversation (action, chat message etc.)
          // Pending changes from the previous work are offered for approval before a new
          // conversation starts.
          clearDocumentsChanges();
        }
        createAndSendUserMessage(chatUserInputComponent.getText().trim());
        chatSplitPanel.resetProportionsDefault();
      }
    };
    // Any change to the send action, including its enabled state, refreshes the editor variables
    // widget.
    sendAction.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        updateEditorVarsWidgetEnablingState();
      }
    });
    // Send starts disabled. updateInputAreaButtons enables it once there is non-blank input and no
    // request is running.
    sendAction.setEnabled(false);
    chatUserInputComponent.registerSubmitAction(sendAction);
    sendButton = OxygenUIComponentsFactory.createButton(sendAction);   
    userInputPanel.add(sendButton, constr);
    // Clicks within 700 ms of the previous one are ignored, so a quick double click does not send
    // twice.
    sendButton.setMultiClickThreshhold(700);
    
    KeyStroke keyStroke = (KeyStroke) sendAction.getValue(Action.ACCELERATOR_KEY);
    KeyboardUtilities.tootipActionShortcutToButton(sendButton, sendAction, keyStroke);

    AbstractAction stopAction = new AbstractAction(TRANSLATOR.getTranslation("Stop")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        stopChatNow();
      }
    };
    stopButton = OxygenUIComponentsFactory.createButton(stopAction);
    constr.gridx ++;
    userInputPanel.add(stopButton, constr);
    stopButton.setMultiClickThreshhold(700);
    
    chatUserInputComponent.onTextUpdate(this::updateInputAreaButtons);

    updateInputAreaButtons();

    return userInputPanel;
  }
  
  private JButton recordMicButton;
  
  /**
   * Mic visibility is re-evaluated whenever the connector or its speech options change.
   */
  private void addMicButtonReconfigureListener() {
    if (this.pluginWorkspaceAccess != null) {
      pluginWorkspaceAccess.getOptionsStorage().addOptionListener(
          new WSOptionListener("oxygen.positron.plugin.direct.connector") {@Override public void optionValueChanged(WSOptionChangedEvent event) {reconfigureRecordMicButton();}}
      );
      pluginWorkspaceAccess.getOptionsStorage().addOptionListener(
          new WSOptionListener(PositronOptionsUtil.computeOptionIdentifier("oxygen.positron.plugin.direct.connector.param", "open-ai-connector", "enable_speech_to_text_param"))
          {@Override public void optionValueChanged(WSOptionChangedEvent event) {reconfigureRecordMicButton();}}
      );
      pluginWorkspaceAccess.getOptionsStorage().addOptionListener(
          new WSOptionListener(PositronOptionsUtil.computeOptionIdentifier("oxygen.positron.plugin.direct.connector.param", "ms-azure-open-ai-connector", "ms_azure_speech_subscription_key"))
          {@Override public void optionValueChanged(WSOptionChangedEvent event) {reconfigureRecordMicButton();}}
      );
      pluginWorkspaceAccess.getOptionsStorage().addOptionListener(
          new WSOptionListener(PositronOptionsUtil.computeOptionIdentifier("oxygen.positron.plugin.direct.connector.param", "ms-azure-open-ai-connector", "ms_azure_speech_region"))
          {@Override public void optionValueChanged(WSOptionChangedEvent event) {reconfigureRecordMicButton();}}
      );
    }
  }
  
  private void reconfigureRecordMicButton() {
    if (this.recordMicButton != null) {
      RecordButtonUtil.reconfigureRecordMicButtonVisibility(this.recordMicButton, this.aiCompletionProvider);
    }
  }
  
  /**
   * The flag is set first so that a response still being stored does not update the document
   * automatically. The method is harmless when no task is registered.
   */
  private void stopChatNow() {
    // Stop the chat progress.
    this.currentChatResponseWasStoppedByUser.set(true);
    // notify the task that it needs to stop
    if (this.progressActionInteractor != null) {
      this.progressActionInteractor.stopProgressAction();
    }
  }

  private JPanel createUserInputToolbarPanel() {
    JPanel buttonsPanel = new JPanel(new GridBagLayout());
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1.0;
    constr.weighty = 1.0;
    constr.gridwidth = 1;
    constr.fill = GridBagConstraints.NONE;
    constr.insets = new Insets(0, 0, 5, 0);

    /** A visual element to display the favorites list. */
    SplitMenuButton favoritesSplitMenuButton = this.favoritesManager.createFavoritesDropDown(this.chatUserInputComponent);
    buttonsPanel.add(favoritesSplitMenuButton, constr);

    // Editor variables drop-down.
    constr.gridx++;
    editorVarsSplitMenuButton = EditorVariablesManagerUIHelper.createEditorVariablesDropDown(this.chatUserInputComponent);
    buttonsPanel.add(editorVarsSplitMenuButton, constr);

    // Attach file button.
    constr.gridx++;
    AttachFileToChatMessageAction attachAction = new AttachFileToChatMessageAction(
        chatUserInputComponent, null, IconsLoader.loadIcon("/images/Attachment16.png"));
    ToolbarButton attachFileToolbarButton = new ToolbarButton(attachAction, false);
    buttonsPanel.add(attachFileToolbarButton, constr);
    
    // the record mic button
    {
      constr.gridx ++;

      // The supplier reads the provider at use time, so later provider changes are picked up.
      recordMicButton = RecordButtonUtil.createRecordMicButton(chatUserInputComponent, () -> this.aiCompletionProvider);
      RecordButtonUtil.reconfigureRecordMicButtonVisibility(recordMicButton, aiCompletionProvider);
      addMicButtonReconfigureListener();
      buttonsPanel.add(recordMicButton, constr);
    }

    // Search button
    constr.gridx++;
    AbstractAction findAction = new AbstractAction(TRANSLATOR.getTranslation("Quick_Search_Action"),
        IconsLoader.loadIcon("/images/SearchTextField16.png")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        showQuickSearchActionDialog();
      }

    };
    buttonsPanel.add(OxygenUIComponentsFactory.createToolbarButton(findAction, false), constr);

    return buttonsPanel;
  }

  private void showQuickSearchActionDialog() {
    JDialog quickSearchDialog = new QuickSearchActionDialog(
        chatUserInputComponent.getScrollPane(),
        this.completionActionsProvider);
    quickSearchDialog.setVisible(true);
  }

  /**
   * Send and Stop take turns, and all toolbar buttons are disabled while a request runs.
   */
  private void updateInputAreaButtons() {
    stopButton.setVisible(isRequestBeingProcessed);
    sendButton.setVisible(!isRequestBeingProcessed);
    // enable the send button only if user provided input & no request is being processed
    sendButton.getAction().setEnabled(hasUserProvidedInput() && !isRequestBeingProcessed);
    Component[] inputAreaButtons = inputAreaButtonsPanel.getComponents();
    for (Component component : inputAreaButtons) {
      component.setEnabled(!isRequestBeingProcessed);
    }
  }

  /**
   * If the conversation has not yet started, creates a new chat model and then adds a new message to
   * this chat model.
   * Otherwise just adds a new message to the existing chat model.
   *
   * @param userInput The user chat message.
   */
   void createAndSendUserMessage(String userInput) {
    // Auto-scroll is off while the message is built so intermediate additions do not jump the
    // view. The deferred task at the end turns it back on and scrolls to the bottom, even when no
    // model could be created.
    isAutoScrollEnabled = false;
    
    // must be done on the ui thread
    actionsAndConvesationPanel.showConversationPanel();
    
    // This is read before chatModel is assigned below; after that, isConversationJustStarted would
    // already return false.
    boolean isConversationJustStarting = isConversationJustStarted();
    if (isConversationJustStarting) {
      try {
        // create action used by the chat
        chatModel = createChatMessageModelForUserInitiative();
      } catch (ExecutionException e) {
        // If creation fails, chatModel stays null and nothing is sent or stored.
        showMessageForNotSuccessfulAction(e.getMessage(), false, false, false, null);
      }
    }
    if (chatModel != null) {
      chatPanelMessageUpdater.cancelMessageEditing(); // must be done on the ui thread
      
      // update the model and start the messages initialization on the UI (not waiting for the call to complete))
      try {
        if (isConversationJustStarting) {
          // The ai-ignore check runs only for the first message of a conversation.
          checkIfContentIsAiIgnored(userInput);
        }

        // Optionally append hidden context for the first message. This refers
        // to editor variables embedded in the chat message.
        userInput = preProcessUserInput(
            this.defaultActionInteractorProvider,
            this.documentDetailsProvider,
            isConversationJustStarting,
            userInput);
        if (isConversationJustStarting) {
          // Only at the start of the conversation, we modify the
          // placeholder based on using the selection. Since the placeholder
          // contains a reference to the editor selection, then changing
          // the selection is enough to update the placeholder.
          this.updateInputAreaHintBasedOnSelection(false);
        }

        Message userMessage = new Message(RoleType.USER, new MessageTextContent(userInput));
        chatModel.addMessage(userMessage, null);
        chatPanelMessageUpdater.addStartChatMessagesForUserMessage(userMessage);
        sendChatMessages(null, null, null);
      } catch (EditorVariablesExpandException | BadLocationException ex) {
        pluginWorkspaceAccess.showInformationMessage(ex.getMessage());
      } catch (OperationCancelledByAiIgnoreException e) {
        // The user's message is still stored and shown. The request is then stopped and reported
        // as a result whose only error is the ai-ignore one.
        handleAiIgnoreChatStartedAsUserIntiative(userInput);
      }
    }
    SwingUtilities.invokeLater(new Runnable() {@Override public void run() {
      isAutoScrollEnabled = true;
      scrollToBottom();
    }});
  }

  private void handleAiIgnoreChatStartedAsUserIntiative(String userInput) {
    Message userMessage = new Message(RoleType.USER, new MessageTextContent(userInput));
    chatModel.addMessage(userMessage, null);
    chatPanelMessageUpdater.addStartChatMessagesForUserMessage(userMessage);
    stopChatNow();
    notifyActionStopped();
    PositronServiceUtil.handleStreamResult("", null, Arrays.asList(new Throwable[] {new OperationCancelledByAiIgnoreException()}), 
        aiCompletionProvider, actionInteractor, this, null);
    chatUserInputComponent.setText("");
  }

  private boolean isConversationJustStarted() {
    return (chatModel == null);
  }

  /**
   * If the input references content-related editor variables, the current editor is checked.
   * Otherwise it is checked only when there is a selection, since that selection would be appended
   * as hidden context. Nothing is checked without an ignore checker or a document provider.
   */
  private void checkIfContentIsAiIgnored(String userInput) throws OperationCancelledByAiIgnoreException {
    AiIgnoreManager aiIgnoreChecker = AiIgnoreManagerProvider.getAiIgnoreChecker();
      if (aiIgnoreChecker != null && documentDetailsProvider != null) {
        String editorLocation = documentDetailsProvider.getEditorLocation();
        boolean containsContentRelatedToEditorVariables 
          = EditorVariablesManager.containsContentRelatedEditorVariables(userInput);
        if (containsContentRelatedToEditorVariables) {
          if (aiIgnoreChecker.isIgnoredFromAiIgnoreFile(URLUtil.convertToURL(editorLocation))) {
            throw new OperationCancelledByAiIgnoreException();
          }
        } else {
          try {
            DefaultActionInteractor defaultActionInteractor = this.defaultActionInteractorProvider.getDefaultActionInteractor();
            String selectedContent = defaultActionInteractor.getSelectedContent();
            if (selectedContent != null) {
              if (aiIgnoreChecker.isIgnoredFromAiIgnoreFile(URLUtil.convertToURL(editorLocation))) {
                throw new OperationCancelledByAiIgnoreException();
              }
            }
          } catch (BadLocationException e) {
            // A selection that cannot be read is only logged, and the message is sent without the
            // check.
            if (logger.isDebugEnabled()) {
              logger.debug(e.getMessage(), e);
            }
          }
        }
      }
  }

  /**
   * Pre-process user input.
   *
   * @param defaultActionInteractorProvider default action interractor provider.
   * @param documentDetailsProvider document details provider.
   * @param isConversationJustStarting Set to {@code true} if the chat conversation is just starting (first message).
   * @param originalText The user text.
   *
   * @return The pre-processed user input text.
   *
   * @throws EditorVariablesExpandException If the editor variables cannot be expanded.
   * @throws BadLocationException Bad location.
   */
  private static String preProcessUserInput(
      DefaultActionInteractorProvider defaultActionInteractorProvider,
      DocumentDetailsProvider documentDetailsProvider,
      boolean isConversationJustStarting,
      String originalText)
          throws EditorVariablesExpandException, BadLocationException, OperationCancelledByAiIgnoreException {
    // Variables are always expanded. Only on the first message without content-related variables
    // is the hidden context appended, for example "text\n\n#Document
    // type#\n...\n#Selection#\n...". If the appended part fails to expand, the message keeps just
    // the user's expanded text.
    String userInput = EditorVariablesManager.expandEditorVariables(defaultActionInteractorProvider, originalText);
    if (isConversationJustStarting && !EditorVariablesManager.containsContentRelatedEditorVariables(originalText)) {
      try {
        // Selection and type
        String toExpand = "\n\n";
        if (documentDetailsProvider != null) {
          toExpand +=
              MessageFormat.format(
                  "#Document type#\n{0}",
                  ParamsExpander.expandContentTypeDescription(
                      documentDetailsProvider,
                      "${contentTypeDescription}",
                      "XML"))
              + "\n";
        }
        // The selection is used only if Positron has permission to access the current document.
        boolean canUseSelection = canUseSelection(documentDetailsProvider);
        if (canUseSelection) {
          toExpand += "#Selection#";
          toExpand += "\n${selection}";
        }

        userInput += EditorVariablesManager.expandEditorVariables(defaultActionInteractorProvider, toExpand);
      } catch (EditorVariablesExpandException e) {
        // Well, never mind.
      }
    }
    return userInput;
  }
  
  /**
   * The result is true when there is no document provider. It is false only when the access check
   * throws AccessDeniedException.
   */
  private static boolean canUseSelection(DocumentDetailsProvider documentDetailsProvider) {
    boolean canUseSelection = true;
    if (documentDetailsProvider != null) {
      try {
        FunctionsAndRAGHelperProvider.getProjectRAGHelper().checkDocumentAccessPermissions(
            documentDetailsProvider.getEditorLocation(), true, false);
      } catch (AccessDeniedException ex) {
        canUseSelection = false;
      }
    }
    return canUseSelection;
  }

  @Override
  public void sendChatMessages(
      List<Integer> pathToNode, 
      Message additionalMessage, 
      String regenerationModel) {
    // A non-null path makes storeAIAssistantMessage replace the message at that path instead of
    // appending a new one.
    this.pathToNode = pathToNode;
    // The flag is reset for each request. storeAIAssistantMessage reads it to decide whether the
    // document may be updated automatically.
    this.currentChatResponseWasStoppedByUser.set(false);
    
    StringBuffer aiCompletionBuilder = new StringBuffer();
    StringBuffer responseAIModel = new StringBuffer();
    List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());
    
    // This is a one-element holder so that the stop hook can reach the listener created here. It
    // stays empty when the provider cannot execute tools.
    ChatToolsExecutorListener[] chatToolsExecutorListener = new ChatToolsExecutorListener[1];
    if (aiCompletionProvider instanceof ToolsExecutionCapability) {
      chatToolsExecutorListener[0] = new ChatToolsExecutorListener(this, actionInteractor);
      aiCompletionProvider.setToolsExecutorListener(chatToolsExecutorListener[0]);
    }

    ResponseParser[] parser = new ResponseParser[1];
    // The request runs in doInBackground on a worker thread and blocks until the completion stream
    // ends. Text chunks are handed to process and the final cleanup to done, both of which run on
    // the event dispatch thread. The worker's return value is never read: done reads the shared
    // builders directly.
    SwingWorker<Optional<String>, String> swingWorker = new SwingWorker<Optional<String>, String>() {
      // The task
      @Override
      protected Optional<String> doInBackground() {
        try {
          // It counts as a regeneration only when both the path and the extra message are given.
          // Then the history is cut at the path and the extra message is appended.
          boolean isRegenerateResponse = pathToNode != null && additionalMessage != null;
          // The list is copied so that adding the conversation messages leaves the model's initial
          // messages unchanged.
          List<Message> inputMessages = new ArrayList<>(chatModel.getInitialMessages());
          List<MessageNode> chatMessages = isRegenerateResponse
              ? chatModel.getChatMessages(pathToNode)
              : chatModel.getChatMessages();
          
          // Filter out the validation-related messages.
          List<MessageNode> filteredValidationRelatedMessages = chatModel.filterValidationRelatedMessages(chatMessages);
          
          List<Message> applyFilteringToolCallsStrategies = applyFilteringToolCallsStrategies(filteredValidationRelatedMessages);
          inputMessages.addAll(applyFilteringToolCallsStrategies);
          Map<String, String> actionParameters = chatModel.getActionParameters();
          if (isRegenerateResponse) {
            inputMessages.add(additionalMessage);
            if (regenerationModel != null) {
              // The forced model goes into a copy of the parameters, so the chat model's stored
              // parameters keep their original engine.
              actionParameters = new HashMap<> (ChatPanel.cloneActionParamsAndAddImposedEngine(actionParameters, regenerationModel)); 
            }
            
          }
  
          // Refresh some critical parameters from the actual editor.
          ParamsExpander.updateDocumentLocationParams(
              chatModel.getActionDetails().getExpandParams(), documentDetailsProvider, actionParameters);
          
          AICompletionStreamResponse aiCompletionResponse = aiCompletionProvider
              .executeActionIncremental(chatModel.getActionDetails(), inputMessages, actionParameters);
  
          // The parser is created before any chunk is published, so process always finds it set.
          // It is kept in a one-element array because the anonymous worker and the lambdas can
          // only capture effectively final locals.
          parser[0] = new ResponseParser(aiCompletionResponse.isShouldBeStructuredResponse(), ChatPanel.this);
          
          aiCompletionResponse.getResponseContent().blockingSubscribe(
              chunk -> {
                String content = CompletionResponseUtil.getCompletion(chunk);
                
                String chunkModel = chunk.getModel();
                // The model name is taken from the first chunk that carries one and shown once.
                // Names on later chunks are ignored.
                if (chunkModel != null && responseAIModel.length() == 0) {
                  responseAIModel.append(chunkModel);
                  showAIAssistantModel(chunkModel);
                }
                if (CompletionResponseUtil.hasToolCalls(chunk)) {
                  // A chunk with tool calls means the model will answer again after the tools run.
                  // Emptying the builder here keeps only the text of the last round, which is the
                  // one passed to handleStreamResult.
                  aiCompletionBuilder.setLength(0); // new query on function result will start, clear any output from first run with function
                }
                if (content != null) {
                  aiCompletionBuilder.append(content);
                  publish(content); 
                }
              },
              error -> {
                // tracking the error
                if (error instanceof InterruptedException) {
                  Thread.currentThread().interrupt();
                } else {
                  if (logger.isDebugEnabled()) {
                    logger.debug(error.getMessage(), error);
                  }
                  exceptions.add(error);
                }
              }
          );                    
        } catch (CannotComputeCompletionDetailsException | InvalidMessageException | RuntimeException e) {
          logger.debug(e.getMessage(), e);
          // A user stop is not added here because stopProgressAction has already added a
          // StoppedByUserException to the same list.
          if (!PositronErrorsUtil.isStoppedByUser(e)) {
            exceptions.add(e);
          }
        }
        // This returns whatever text was collected, even after an error. The errors travel
        // separately in the exceptions list.
        return Optional.of(aiCompletionBuilder.toString());
      }

      // The incremental UI update
      @Override
      protected void process(List<String> chunks) {
        for (String chunk : chunks) {
          parser[0].addNewChunk(chunk);
        }
      }

      // Called when done
      @Override
      protected void done() {
        // Cleanup
        if (parser.length > 0) {
          // The parser stays null when the request failed before executeActionIncremental
          // returned, so there is nothing to finish then.
          if (parser[0] != null) {
            parser[0].completionEnd();
          }
        }
        
        if (aiCompletionProvider instanceof ToolsExecutionCapability) {
          aiCompletionProvider.removeToolsExecutorListener();
        }
        
        try {
          PositronServiceUtil.handleStreamResult(aiCompletionBuilder.toString(), responseAIModel.toString(), new ArrayList<>(exceptions), 
                  ChatPanel.this.aiCompletionProvider, actionInteractor, ChatPanel.this, null);
        } finally {
          notifyActionStopped();
          newChatButtonContainer.setChatButtonsEnabled(true);
          setEnableHistory(true);
        }
      }
    };

    // The order matters. The input is cleared and the UI is locked before the worker starts, and
    // the stop hook is installed before execute, so Stop works from the first chunk on.
    chatUserInputComponent.setText("");
    isRequestBeingProcessed = true;
    newChatButtonContainer.setChatButtonsEnabled(false);
    setEnableHistory(false);
    chatPanelMessageUpdater.setMessageEditingState(false);
    chatPanelMessageUpdater.setResponseActionsEnabled(false, this);

    progressActionInteractor = new ProgressActionInteractor() {
      @Override
      public void stopProgressAction() {
        // Recording the stop first lets handleStreamResult in done report it as a user stop. The
        // worker's exceptions check skips this exception type for the same reason.
        exceptions.add(new StoppedByUserException());
        swingWorker.cancel(true);
        if (chatToolsExecutorListener != null && chatToolsExecutorListener[0] != null) {
          ChatToolsExecutorListener chatToolsListenerInternal = chatToolsExecutorListener[0];
          chatToolsListenerInternal.stop();
        }
      }
    };
    // With isRequestBeingProcessed already true, this swaps Send for Stop and disables the input
    // toolbar.
    updateInputAreaButtons();
    swingWorker.execute();
  }
  
  @Override
  public DefaultActionInteractor getDefaultActionInteractor() {
    return this.defaultActionInteractorProvider.getDefaultActionInteractor();
  }
  
  /**
   * Each tool node is flattened into its call message followed by its responses, in order. Nodes
   * without a message and calls without a response are skipped. Without tool support, the filter
   * gets a null executor.
   */
  protected List<Message> applyFilteringToolCallsStrategies(List<MessageNode> chatMessagesNodes) {
    ToolsExecutionHandler toolsExecutionHandler = null;
    if (aiCompletionProvider instanceof ToolsExecutionCapability) {
      toolsExecutionHandler = aiCompletionProvider.getToolsExecutionHandler();
    }

    List<Message> chatMessages = new ArrayList<>();
    chatMessagesNodes.forEach(node -> {
      Message message = node.getMessage();
      if (message != null) {
        if (node instanceof ToolsMessageNode) {
          chatMessages.add(message); // add function call
          List<ToolCallInfo> toolCallsInfos = ((ToolsMessageNode) node).getToolCallsInfos();
          toolCallsInfos.forEach(callInfo -> {
            ToolCallResponseMessage resp = callInfo.getToolCallResponsesMessages();
            if (resp != null) {
              chatMessages.add(resp);  // add function response
            }
          });
        } else {
          chatMessages.add(message);
        }
      }
    });
    return ThreadFunctionCallStrategyUtil.applyFilteringToolCallsStrategies(chatMessages,
        toolsExecutionHandler != null ? toolsExecutionHandler.getToolsExecutor() : null);
  }
  
  @Override
  public ChatModel getChatModel() {
    return this.chatModel;
  }
  
  /**
   * Updates the placeholder for the user input area if the document contains the selection.
   *
   * @param selectionPresent Set to <code>true</code> if the selection is present.
   */
  public void updateInputAreaHintBasedOnSelection(boolean selectionPresent) {
    // Make sure we work only if conversation has not yet started.
    boolean isAddSelectionInfo = isConversationJustStarted() && selectionPresent
        && canUseSelection(this.documentDetailsProvider);
    // The selection hint is shown only before the conversation starts, with a selection present,
    // and with access to the document.
    String placeholder = isAddSelectionInfo
         ? TRANSLATOR.getTranslation(
             "User_input_area_with_action_quickfind_and_selection_in_editor_placeholder")
         : TRANSLATOR.getTranslation(
             "User_input_area_with_action_quickfind_placeholder");
    chatUserInputComponent.setPlaceholder(placeholder);
  }

  /**
   * Check if the user provided input.
   *
   * @return <code>true</code> if the user provided input.
   */
  private boolean hasUserProvidedInput() {
    // Whitespace-only text counts as no input.
    return !chatUserInputComponent.getText().trim().isEmpty();
  }

  /**
   * Installs a focus listener on the given component and all its sub-components.
   *
   * @param comp The component to install the focus listener on.
   * @param focusListener The focus listener.
   */
  private void installFocusListener(Component comp, FocusListener focusListener) {
    comp.addFocusListener(focusListener);
    if (comp instanceof Container) {
      Container container = (Container) comp;
      int componentCount = container.getComponentCount();
      for (int i = 0; i < componentCount; i++) {
        Component child = container.getComponent(i);
        installFocusListener(child, focusListener);
      }
    }
  }

  /**
   * Handles the document's change event.
   *
   * @param documentDetailsProvider The document's details.
   */
  public void editorContextChanged(DocumentDetailsProvider documentDetailsProvider) {
    this.documentDetailsProvider = documentDetailsProvider;
    editorContextChanged();
  }

  /**
   * Starts the corresponding chat
   * 
   * @param isShowSideView          shows the view if it is hidden
   * 
   * @throws OperationCancelledByAiIgnoreException
   */
  public void startChatForAction(AIActionDetails actionDetails, Map<String, String> actionParameters, List<Message> requestMessages,
      boolean isShowSideView) throws OperationCancelledByAiIgnoreException {
    // This must be called off the event dispatch thread, because SwingUtilities.invokeAndWait
    // throws an Error when called on it.
    isAutoScrollEnabled = true; // start a new chat
    
    // The side view is opened only if the panel is not visible and the caller asked for it.
    if (!isShowing() && isShowSideView) {
      pluginWorkspaceAccess.showView(AIPositronInfoProvider.getInstance().getInfo().getSideViewID(), false);
    }
    
    // update the chat view and create the model
    AtomicBoolean canStartNewChat = new AtomicBoolean(false);
    try {
      // it must run on ui thread to prevent multi-threading issues
      SwingUtilities.invokeAndWait(() -> canStartNewChat.set(clearChat()));
    } catch (InvocationTargetException e) {
      logger.error(e.getMessage(), e);
    } catch (InterruptedException e) {
      logger.error(e.getMessage(), e);
      Thread.currentThread().interrupt();
    }
    
    // The method stops here when the chat could not be cleared because of pending changes, or when
    // waiting was interrupted.
    if (!canStartNewChat.get()) {
      return;
    }
    
    actionsAndConvesationPanel.showConversationPanel();
    
    chatModel = new ChatModel(actionDetails, actionParameters);
    // started the initialization of the chat
    isRequestBeingProcessed = true;
    currentChatResponseWasStoppedByUser.set(false);
    
    newChatButtonContainer.setChatButtonsEnabled(false);
    setEnableHistory(false);
    updateInputAreaButtons();
    
    chatPanelMessageUpdater.setMessageEditingState(false);
    chatPanelMessageUpdater.setResponseActionsEnabled(false, this);
    
    chatPanelMessageUpdater.addStartChatMessagesForAction(actionDetails, actionParameters, requestMessages);
    
    boolean ignoredFromAiIgnoreFile;
    if (AiIgnoreManagerProvider.getAiIgnoreChecker() != null && documentDetailsProvider != null) {
      String editorLocation = documentDetailsProvider.getEditorLocation();
      ignoredFromAiIgnoreFile = AiIgnoreManagerProvider.getAiIgnoreChecker().isIgnoredFromAiIgnoreFile(URLUtil.convertToURL(editorLocation));
      if (ignoredFromAiIgnoreFile) {      
        // An empty user message is stored so the model is not empty. The chat is then stopped, and
        // the exception reports the ignore to the caller.
        setInitialActionMessages(Arrays.asList(new Message(RoleType.USER, new MessageTextContent(""))));
        stopChatNow(); 
        notifyActionStopped(); 
        throw new OperationCancelledByAiIgnoreException();
      }
      
    }
  }

  /**
   * Sets the action interractor for the current progress.
   *
   * @param progressActionInteractor Set the action interractor for the current progress.
   */
  public void setCurrentActionProgressInteractor(ProgressActionInteractor progressActionInteractor) {
    this.progressActionInteractor = progressActionInteractor;
  }
  
  /**
   * Shows the incremental AI assistant response chunk in the UI. 
   *
   * @param messageChunk The chunk to show.
   */
  public void showAIAssistantChunkMessage(String messageChunk) {
    chatPanelMessageUpdater.addAssistantChunkMessage(messageChunk);
  }
  
  /**
   * Shows an incremental code chunk of the AI assistant response, prefixed with a code marker.
   */
  public void showAIAssistantCodeChunk(String codeblockName, String messageChunk) {
    chatPanelMessageUpdater.addAssistantChunkMessage("[code]: " + messageChunk);
  }

  /**
   * Shows an incremental text chunk of the AI assistant response, prefixed with a text marker.
   */
  public void showAIAssistantTextChunk(String textSectionName, String messageChunk) {
    chatPanelMessageUpdater.addAssistantChunkMessage("[text]: " + messageChunk);
  }

  /**
   * Shows the function execution call message.
   *
   * @param functionCalls The pending functions list.
   * @param model The requested model.
   * @param actionInteractor the action interractor.
   */
  public void showFunctionsExecutionStarted(List<CompletionToolCall> functionCalls, String extraInfoToolCall, 
      String model, ActionInteractor actionInteractor) {
    chatPanelMessageUpdater.functionsExecutionStarted(
        functionCalls.stream()
        .map(call -> call.getFunction().getName())
        .collect(Collectors.toList())
    );
    chatPanelMessageUpdater.updateAIModelOnLabel(model);
    // The tool calls are stored in the model together with the model name, so they are part of the
    // history sent with later requests.
    chatModel.addToolCallsMessage(
        new AssistantMessage(functionCalls, extraInfoToolCall),
        model);

    bindActionInteractorToFunctions(actionInteractor);
  }

  /**
   * Show function execution started.
   *
   * @param toolId The reference (like id) of the started function.
   * @param functionName The function name.
   * @param description The description of the pending function. 
   * @param arguments The parameters of the started function.
   * @param actIntr the action interractor.
   */
  public void showFunctionExecutionStarted(
      String toolId, String functionName, String description, String arguments, ActionInteractor actIntr) {
    chatPanelMessageUpdater.updateForFunctionExecutionStarted(toolId, functionName, description, arguments);
    chatModel.addToolCallDescription(description);
    bindActionInteractorToFunctions(actIntr);
  }

  /**
   * Every call makes the given interactor current. The context session is handed over only when
   * both the handler and the interactor have the matching types.
   */
  private void bindActionInteractorToFunctions(ActionInteractor actIntr) {
    this.actionInteractor = actIntr;
    ToolsExecutionHandler toolsExecutionHandler = aiCompletionProvider.getToolsExecutionHandler();
    
    if (toolsExecutionHandler instanceof SAToolsExecutionHandler &&
        actionInteractor instanceof ContextInfoSession) {
      SAToolsExecutionHandler saToolsExecutionHandler = (SAToolsExecutionHandler) toolsExecutionHandler;
      ContextInfoSession contextInfoSession = (ContextInfoSession) actionInteractor;
      saToolsExecutionHandler.setCurrentContextInfoSession(contextInfoSession);
    }
  }

  /**
   * Shows the failure message for function execution.
   *
   * @param ex                The exception.
   */
  public void showFunctionExecutionFailed(CannotExecuteFunctionException ex) {
    chatPanelMessageUpdater.updateForFunctionExecutionFailed(
        ex.getMessage(), ex.isFatal());
    chatModel.addToolCallError(ex.getMessage());
  }
  
  /**
   * Shows the function was executed.
   *
   * @param toolCallResponseMessage The response to the function call message.
   */
  public void showFunctionExecuted(ToolCallResponseMessage toolCallResponseMessage) {
    chatPanelMessageUpdater.updateWhenFunctionExecuted(toolCallResponseMessage);
    chatModel.addToolCallsResponseMessage(toolCallResponseMessage);
  }

  /**
   * After all functions were executed and next AI response will start fresh.
   */
  public void showAllFunctionsExecuted() {
    chatPanelMessageUpdater.updateWhenAllFunctionsExecuted();
  }
  
  /**
   * Clears the last current message.
   */
  public void clearCurrentResponse() {
    chatPanelMessageUpdater.clearCurrentResponse(); // clear the display
  }

  /**
   * Removes chat message for current response chunks. Used when a chat request is cancelled.
   */
  public void removeChatMessageForCurentResponseChunks() {
    chatPanelMessageUpdater.removeChatMessageForCurentResponseChunks();
  }
  
  public void setInitialActionMessages(List<Message> messages) {
    this.chatModel.addInitialMessages(messages);
  }

  /**
   * Stores the {@code message} in the model of the chat.
   *
   * @param actionInteractor the action interractor.
   * @param model            The model.
   * @param message          the AI assistant message.
   * @param isIncomplete     {@code true} if the AI assistant response is incomplete.
   */
  public void storeAIAssistantMessage(ActionInteractor actionInteractor, String model, Message message, boolean isIncomplete) {
    this.actionInteractor = actionInteractor;

    // A path set by a regeneration replaces the message at that path. Otherwise the message is
    // appended.
    if (this.pathToNode != null) {
      this.chatModel.editMessage(this.pathToNode, message, model);
      chatPanelMessageUpdater.updateResponseNavigationWidget();
    } else {
      this.chatModel.addMessage(message, model);
    }
    
    // The history entry is refreshed after every assistant response.
    this.historyComponent.addHistoryObject(this.chatModel); // history used to reload chat
    
    this.isRequestBeingProcessed = false;
    chatPanelMessageUpdater.markAssistantChunksAsFinished(actionInteractor, message, isIncomplete);
    // The view and the buttons are unlocked later on the event dispatch thread. The automatic
    // document update is skipped after a user stop.
    SwingUtilities.invokeLater(() -> {
      pluginWorkspaceAccess.showView(AIPositronInfoProvider.getInstance().getInfo().getSideViewID(), true);
      newChatButtonContainer.setChatButtonsEnabled(true);
      setEnableHistory(true);
      
      chatPanelMessageUpdater.setMessageEditingState(true);
      chatPanelMessageUpdater.setResponseActionsEnabled(true, this);
      
      updateEditorVarsWidgetEnablingState();
      
      // Run following code only if there is no stop issued by user.
      if (!this.currentChatResponseWasStoppedByUser.get()) {
        // Automatically replace the entire content if requested by AI Action.
        chatPanelMessageUpdater.automaticallyUpdateDocumentIfActionImposedIt(actionInteractor);
      }
    });
  }
  
  /**
   * Call when editor context changed.
   */
  private void editorContextChanged() {
    // Unbinding the interactor on an editor change enables the editor variables widget again.
    this.actionInteractor = null;

    updateEditorVarsWidgetEnablingState();

    // The actions from user may be bound to resource - update them.
    DefaultActionInteractor defaultAction = defaultActionInteractorProvider.getDefaultActionInteractor();
    // Actions are bound to the default interactor only while a document is open, otherwise to
    // null.
    ActionPanelUpdater.updateAllActions(defaultAction.isDocumentOpened() ? defaultAction : null, this);
  }

  /**
   * Shows the message for not successful action.
   *
   * @param message Message.
   * @param wasCancelled {@code true} if the action was cancelled by the user and {@code false} otherwise.
   * @param shouldAllowRetry       {@code true} if and only if the action should allow retry (show retry link instead of stop link).
   * @param shouldStartNewChat True if a new chat should be started for this message.
   */
  public void showMessageForNotSuccessfulAction(
      String message, 
      boolean wasCancelled, 
      boolean shouldAllowRetry, 
      boolean shouldStartNewChat, 
      Map<String, String> links) {
    // It's the end of a request.
    isRequestBeingProcessed = false;
    if (shouldStartNewChat) {
      if (!clearChat()) {
        return;
      }
    }
    if (!wasCancelled) {
      // The empty placeholder message is removed only when the user did not cancel and no text
      // arrived, so the error message replaces it.
      if (!chatPanelMessageUpdater.hasTextInCurrentMessage()) {
        // It's not a user initiated stop and the response generated
        // no text. Remove the allocated message so we can
        // show the error icon message.
        removeChatMessageForCurentResponseChunks();
      }
    }
    // And now show the error.
    this.chatPanelMessageUpdater.showMessageForNotSuccessfulAction(message, wasCancelled, shouldAllowRetry, links);
    SwingUtilities.invokeLater(() -> {
      pluginWorkspaceAccess.showView(AIPositronInfoProvider.getInstance().getInfo().getSideViewID(), true);
      newChatButtonContainer.setChatButtonsEnabled(true);
      setEnableHistory(true);
      
      chatPanelMessageUpdater.setMessageEditingState(true);
      chatPanelMessageUpdater.setResponseActionsEnabled(true, this);
    });
  }

  public void notifyActionStopped() {
    isRequestBeingProcessed = false;
    this.chatPanelMessageUpdater.notifyActionStopped();
    this.chatPanelMessageUpdater.setMessageEditingState(true);
    this.chatPanelMessageUpdater.setResponseActionsEnabled(true, this);

    updateInputAreaButtons();
  }

  /**
   * Update the enabling state of the editor vars widget.
   */
  private void updateEditorVarsWidgetEnablingState() {
    // Editor variables may be inserted only while the user can type and no action interactor is
    // bound to the conversation.
    editorVarsSplitMenuButton.setEnabled(
        chatUserInputComponent.canUserType()
        && actionInteractor == null);
  }

  /**
   * Creates the action details used for the chat model.
   * 
   * @return The DTO for the chat message action.
   *
   * @throws ExecutionException If the action details are not available.
   */
  private ChatModel createChatMessageModelForUserInitiative() throws ExecutionException {
    // Retrieve the ID of the action mapped to the chat message.
    AIActionDetails actionDetails = obtainChatActionDetails();

    Map<String, String> params = ParamsExpander.expandParams(
        null,
        actionDetails.getExpandParams(),
        documentDetailsProvider);

    ChatModel chatModel = new ChatModel(actionDetails, params);

    return chatModel;
  }

  /**
   * Obtains the details of the Chat Action mapped using the chat mode action ID option.
   * 
   * @return The details of the Chat Action mapped using the chat mode action ID option.
   *
   * @throws ExecutionException If the action details are not available.
   */
  private AIActionDetails obtainChatActionDetails() throws ExecutionException {
    // Retrieve the ID of the action mapped to the chat message.
    String chatModeActionID = null;
    // The configured chat action is tried first, then the default pseudo-action. If neither
    // exists, an ExecutionException is thrown.
    if (this.pluginWorkspaceAccess != null) {
      chatModeActionID =
          this.pluginWorkspaceAccess.getOptionsStorage().getOption(
                  "oxygen.positron.plugin.chat.mode.action.id",
                  null);
    }
    if (chatModeActionID == null) {
      // If no action is mapped for the chat message, then the default action should be used.
      chatModeActionID = "pseudoaction.chat.message";
    }
    // Retrieve the details of the Action mapped using the ID.
    AIActionDetails actionDetails =
        this.completionActionsManager.getPseudoActionDetailsByID(chatModeActionID);
    if (actionDetails == null) {
      // The default action is looked up again only if it was not the one already tried.
      if (!chatModeActionID.equals("pseudoaction.chat.message")) {
        // Fall back to the default chat mode action.
        actionDetails =
            this.completionActionsManager.getPseudoActionDetailsByID(
                "pseudoaction.chat.message");
      }
    }
    if (actionDetails == null) {
      // If there is no chat Action, then an exception is thrown.
      throw new ExecutionException(
          "The chat message action is unavailable.",
          new Exception());
    }
    return actionDetails;
  }

  /**
   * @return {@code true} if the request processor is currently processing a request.
   */
  public boolean isRequestBeingProcessed() {
    return isRequestBeingProcessed;
  }

  /**
   * Set the history button enabled.
   *
   * @param enabled <code>true</code> to enable history.
   */
  private void setEnableHistory(boolean enabled) {
    historyComponent.setEnabled(enabled);
  }
  
  // FOR UNIT TESTING:
  
  @VisibleForTesting
  public JPanel getConversationPanelForTC() {
    return conversationPanel;
  }
  
  @VisibleForTesting
  public void sendTextToAiForTC(String text) {
    chatUserInputComponent.setText(text);
    // doClick fires nothing while the send action is disabled, for example with blank text or
    // during a request.
    sendButton.doClick();
  }

  public AbstractButton getNewChatButton() {
    return newChatButtonContainer.getChatStartButton();
  }
  
  public AbstractButton getChatSwitchButton() {
    return newChatButtonContainer.getChatModesSwitchButton();
  }

  public HistoryComponent<ChatModel> getHistoryComponent() {
    return historyComponent;
  }

  @VisibleForTesting
  public JButton getStopButton() {
    return stopButton;
  }

  @Override
  public void setUserInput(String userInput) {
    // When the view is hidden it is shown instead of focusing the input. The text is set in both
    // cases.
    if (!isShowing()) {
      pluginWorkspaceAccess.showView(AIPositronInfoProvider.getInstance().getInfo().getSideViewID(), true);
    } else {
      this.chatUserInputComponent.focusNow();
    }
    this.chatUserInputComponent.setText(userInput);
  }

  @Override
  public void actionsReloaded() {
    this.newChatButtonContainer.actionsReloaded();
    this.actionsAndConvesationPanel.updateButtons();
  }
  
  @VisibleForTesting
  ChatActionsAndConversationCardsComponent getActionsAndConvesationPanel() {
    return actionsAndConvesationPanel;
  }

  /**
   * Only the key and value references are copied into the new map. A null map gives a map holding
   * just the imposed model entry.
   */
  private static Map<String, String> cloneActionParamsAndAddImposedEngine (Map<String, String> map, String regenerationModel) {
    Map<String, String> clone = new HashMap<> ();
    if (map != null) {
      for (Map.Entry<String, String> entry : map.entrySet()) {
        clone.put(entry.getKey(), entry.getValue());
      }
    }
    clone.put("imposed.engine.model", regenerationModel);
    return clone;
  }
  
  /**
   * Updates the AI model label.
   *
   * @param model the AI model.
   */
  public void showAIAssistantModel(String model) {
    chatPanelMessageUpdater.updateAIModelOnLabel(model);
  }

  @Override
  public void setChatPanelMessagesVisibilityListener(ChatPanelMessagesVisibilityListener listener) {
    this.actionsAndConvesationPanel.setChatPanelMessagesVisibilityListener(listener);
  }

  @Override
  public void importChat(ChatModel model) {
    // A null model is ignored. The model becomes active before it is added to history and selected
    // there.
    if (model != null) {
      setChatModelAsActiveChat(model);
      // add in history
      historyComponent.addHistoryObject(model, true);
      historyComponent.historyObjectSelected(model);
    }
  }

  /**
   * Pending document changes block the switch, and the current chat is kept.
   */
  private void setChatModelAsActiveChat(ChatModel model) {
    if (!clearChat()) {
      return; // do not keep chat changes 
    }
    this.chatModel = model;
    this.chatPanelMessageUpdater.setModel(model);
    this.newChatButtonContainer.setChatButtonsEnabled(true);
    this.actionsAndConvesationPanel.showConversationPanel();
    this.isAutoScrollEnabled = true; // show the beginning of imported chat
    // The scroll is deferred until the restored messages have been laid out.
    SwingUtilities.invokeLater(new Runnable() {        
      @Override
      public void run() {
        scrollToTop();
      }
    });
  }
  
  @Override
  public void showAndStoreUserMessage(Message message) {
    this.chatModel.addMessage(message, null);
    
    SwingUtilities.invokeLater(
        () -> this.chatPanelMessageUpdater.addNormalMessageToConversationGUI(new ChatMessage(message), false, null));
  }

  @Override
  public void disableUserInput() {
    // Any text the user had typed is replaced by the wait message.
    this.isRequestBeingProcessed = true; // do not except user input now
    updateInputAreaButtons();
    setUserInput("Please wait for the current action to finish...");
    this.chatUserInputComponent.setEnableUserArea(false);
  }

  @Override
  public void enableUserInput() {
    this.isRequestBeingProcessed = false; // user can input now
    updateInputAreaButtons();
    this.chatUserInputComponent.setEnableUserArea(true);
  }
  
  /**
   * Adds a validation error message to the chat.
   *
   * @param validationJson The validation error as JSON
   * @return The node serialized id on which we added the message.
   */
  public String showValidationErrors(String validationJson) {
    ValidationErrorMessageNode validationErrorNode = new ValidationErrorMessageNode(validationJson);
    this.chatModel.addValidationErrorMessage(validationErrorNode);
    SwingUtilities.invokeLater(
        () -> {
          this.chatPanelMessageUpdater.addValidationErrorToConversationGUI(validationErrorNode);
        }
    );
    // This returns the serialized path of the current message, or an empty string when there is no
    // chat.
    return getCurrentMessageContentId();
  }
  
  /**
   * Shows the correction message
   * @param correctedContent
   */
  public void showCorrectedContentRange(String correctedContent, int startOffset, int endOffset) {
    // Create a new action interractor for the correction of the particular content.
    ReplaceFragmentActionInteractor replaceActionInteractor 
    = new ReplaceFragmentActionInteractor(this.chatModel.getActionDetails());
    this.defaultActionInteractorProvider.getDefaultActionInteractor().enrichNewActionInteractor(replaceActionInteractor);
    try {
      // If the range is invalid, the failure is only logged and the correction is still shown with
      // this interactor.
      replaceActionInteractor.setAiInitialSuggestion(correctedContent, startOffset, endOffset);
    } catch (BadLocationException e) {
      logger.debug("Error setting AI initial suggestion for content range correction", e);
    }
    showCorrectedContentCommon(correctedContent, replaceActionInteractor);
  }
  
  /**
   * Shows the correction message
   * @param correctedContent
   * @param documentUrl
   */
  public void showCorrectedDocument(String correctedContent, String documentUrl) {
    // Create a new action interractor for the correction of the entire document.
    UpdateEntireDocumentActionInteractor updateEntireDocumentActionInteractor
    = new UpdateEntireDocumentActionInteractor(this.chatModel.getActionDetails());
    this.defaultActionInteractorProvider.getDefaultActionInteractor().enrichNewActionInteractor(updateEntireDocumentActionInteractor);
    updateEntireDocumentActionInteractor.setAiInitialSuggestion(correctedContent, null, null);
    showCorrectedContentCommon(correctedContent, updateEntireDocumentActionInteractor);
  }

  /**
   * Common code for showing a correction message.
   * @param correctedContent
   * @param actionInteractor Interractor for the particular correction.
   */
  private void showCorrectedContentCommon(String correctedContent, ActionInteractor actionInteractor) {
    // Add the correction message to the model.
    CorrectionMessageNode correctionNode = new CorrectionMessageNode(correctedContent, "");
    this.chatModel.addCorrectionMessage(correctionNode);
    
    // Add the correction message to the chat.
    SwingUtilities.invokeLater(
              () -> {
                this.chatPanelMessageUpdater.addCorrectionToConversationGUI(correctionNode, actionInteractor);
              }
          );
  }

  public void notifyValidationCorrectionInProgress() {
    SwingUtilities.invokeLater(
        () -> {
          this.chatPanelMessageUpdater.showCorrectionInProgressMessage();
        }
     );
  }
  
  public void notifyValidationCorrectionCompleted(boolean success) {
    SwingUtilities.invokeLater(
        () -> {
          this.chatPanelMessageUpdater.showCorrectionCompletedMessage(success);
        }
     );
  }
  
  public void notifyValidationCorrectionAborted(String textToNotify) {
    SwingUtilities.invokeLater(
        () -> {
          this.chatPanelMessageUpdater.showCorrectionAbortedMessage(textToNotify);
        }
     );
  }

  /**
   * @return The serialized path to the node where the current message is
   * stored.
   */
  public String getCurrentMessageContentId() {
    if (this.chatModel != null) {
      return PathNodeUtils
          .serializePathToNode(this.chatModel.getMessagesIndexPath());
    }
    // This is what callers get when no chat is active.
    return "";
  }
  
  public JScrollPane getMessagesScrollPane() {
    return messagesScrollPane;
  }

  /**
   * Scrolls the content of the vertical scroll bar of {@code messagesScrollPane} completely to bottom.
   */
  private void scrollToBottom() {
    // The largest value the bar accepts is maximum minus extent. Example: maximum 1000 and extent
    // 300 give 700.
    JScrollBar scrollBar = messagesScrollPane.getVerticalScrollBar();
    scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getModel().getExtent());
  }
  
  private void scrollToTop() {
    JScrollBar scrollBar = messagesScrollPane.getVerticalScrollBar();
    scrollBar.setValue(0);
  }

  /**
   * Validation nodes are counted from the end, skipping correction nodes and stopping at any other
   * node. Example: user, assistant, validation, correction, validation gives 2. An active chat
   * model is required.
   */
  public int countTrailingValidationMessages() {
    int count = 0;
    List<MessageNode> messages = getChatModel().getChatMessages();
    for (int i = messages.size() - 1; i >= 0; i--) {
        MessageNode msg = messages.get(i);
        if (msg instanceof ValidationErrorMessageNode) {
          count++;
        } else if (msg instanceof CorrectionMessageNode) {
          // Skip correction nodes
        } else {
          break;
        }
    }
    return count;
  }

  @Override
  public void componentAddedToConversationThread() {
    // The scroll is deferred so that the layout of the added component has finished and the
    // maximum includes it.
    SwingUtilities.invokeLater(new Runnable() {@Override public void run() {
      // scroll to the bottom to show the added component in the conversation thread
      if (isAutoScrollEnabled) {
        scrollToBottom();
      }
    }});
  }
  
  public void setDefaultActionInteractorProvider(DefaultActionInteractorProvider defaultActionInteractorProvider) {
    this.defaultActionInteractorProvider = defaultActionInteractorProvider;
  }
  
  public ChatPanelMessageUpdater getChatPanelMessageUpdater() {
    return chatPanelMessageUpdater;
  }
  
  public FavoritesManager getFavoritesManager() {
    return favoritesManager;
  }

  public void setCompletionActionsProvider(CompletionActionsProvider completionActionsProvider) {
    this.completionActionsProvider = completionActionsProvider;
  }
}
