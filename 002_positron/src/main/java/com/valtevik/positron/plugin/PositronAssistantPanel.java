package com.valtevik.positron.plugin;

import com.valtevik.positron.connection.data.Auth0User;
import com.valtevik.positron.connection.requests.AuthenticationInfoManager;
import com.valtevik.positron.connection.ui.ConnectionInfoPanel;
import com.valtevik.positron.connection.ui.EmailNotVerifiedPanel;
import com.valtevik.positron.connection.ui.WaitingForConfirmationPanel;
import com.valtevik.positron.core.positron.PositronAICompletionDetailsProvider;
import com.valtevik.positron.core.positron.actions.ActionInteractor;
import com.valtevik.positron.core.positron.actions.CompletionActionsManager;
import com.valtevik.positron.core.positron.actions.DefaultActionInteractor;
import com.valtevik.positron.core.positron.actions.DefaultActionInteractorProvider;
import com.valtevik.positron.core.positron.actions.OpenAIActionBase;
import com.valtevik.positron.plugin.chat.ChatInteractor;
import com.valtevik.positron.plugin.openai.OpenAIActionsPanel;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.Colors;
import com.valtevik.positron.plugin.util.Icons;
import com.valtevik.positron.plugin.util.UIUtil;
import com.valtevik.positron.utilities.json.Message;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.Menu;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

/**
 * Positron Assistant View component.
 */
public class PositronAssistantPanel extends JPanel implements MessagePresenter, ChatInteractor, DefaultActionInteractorProvider {
  
  /**
   * Operations status presenter. 
   */
  private OperationProgressPresenterImpl operationsStatusPresenter = new OperationProgressPresenterImpl();

  /**
   *  Plugin resource bundle.
   */
  private final PluginResourceBundle resourceBundle;

  /**
   * Access to user authentication information.
   */
  private AuthenticationInfoManager authenticationInfoManager;
  
  /**
   * Button which contains the actions related to user. 
   */
  private SplitMenuButton userDropDownButton;
  
  /**
   *  Icon signaling that a refresh connection operation is in progress.
   */
  private final JLabel refreshConnectionInProgressIcon = new JLabel(Icons.loadAnimatedIcon("/images/Spinner.gif"));
  
  /**
   * Identification for the card containing the AI actions panel.
   */
  private static final String AI_ACTIONS_PANEL_ID = "aiActionsPanelID"; 
  
  /**
   * Identification for the card containing the connection info panel.
   * It is shown when the user is not connected.
   */
  private static final String CONNECTION_INFO_PANEL_ID = "connectionInfoPanelID";
  
  /**
   * Identification for the card containing the connection in progress panel which shows the user code.
   */
  private static final String CONNECTION_IN_PROGRESS_PANEL_ID = "connectionInProgressPanelID";
  
  /**
   * Identification for the card containing the screen which waits for the use to verify his email.
   */
  private static final String EMAIL_NOT_VERIFIED_PANEL_ID = "emailNotVerifiedPanelID";
  
  /**
   * Email not yet verified panel.
   */
  private EmailNotVerifiedPanel emailNotValidatedPanel;
  
  /**
   * Card Layout - Views switcher.
   */
  private final CardLayout cardPanelLayout = new CardLayout();
  
  /**
   * Card panel.
   */
  private JPanel cardPanel = new JPanel(cardPanelLayout);
  
  /**
   * Panel shown while a connection operation is in progress, waiting for the user confirmation.
   */
  private WaitingForConfirmationPanel connectionInProgress; 
  
  /**
   * Controller.
   */
  private PositronAssistantPanelController controller;
  
  /**
   * Provides details about the AI completion.
   */
  private PositronAICompletionDetailsProvider aiCompletionProvider;

  /**
   * Chat interactor reference.
   */
  private ChatInteractor chatInteractor;
  /**
   * Reports presenter.
   */
  private ReportsPresenter reportsPresenter;
  
  private OpenAIActionsPanel openAIActionsPanel;
  
  private CompletionActionsManager completionActionsManager;
  
  /**
   * Constructor.
   * 
   * @param resourceBundle Resources.
   * @param aiCompletionProvider Provides details about the AI completion. 
   * @param authenticationInfoManager Provides access to user authentication information. 
   */
  public PositronAssistantPanel(
  		PluginResourceBundle resourceBundle,
  		PositronAICompletionDetailsProvider aiCompletionProvider,
      AuthenticationInfoManager authenticationInfoManager) {
    // Init members.
    this.resourceBundle = resourceBundle;
    this.aiCompletionProvider = aiCompletionProvider;
    this.authenticationInfoManager = authenticationInfoManager;
    
    // The panel passes itself twice so that status messages and chat calls from the manager come
    // back through this panel's MessagePresenter and ChatInteractor methods.
    this.completionActionsManager = new CompletionActionsManager(resourceBundle, this, this, aiCompletionProvider, operationsStatusPresenter);
    
    this.openAIActionsPanel = new OpenAIActionsPanel(completionActionsManager);
    
    // The controller is built before the UI because createCardPanels hands it to the connection
    // panels and binds the controller::refreshConnection and controller::resendVerificationEmail
    // method references, which would throw if it were still null.
    this.controller = new PositronAssistantPanelController(
        resourceBundle,
        this.aiCompletionProvider.getProxyProvider(),
        this, 
        authenticationInfoManager,
        completionActionsManager);
    
    // Compose UI.
    setLayout(new GridBagLayout());
    // The first row has zero weights, so the connection status strip keeps its preferred height at
    // the top.
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    

    // Add connection status panel.
    add(createConnectionStatusPanel(), constraints);
    
    // Add main panel.
    constraints.gridy ++;
    // The main panel row takes all the extra width and height.
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1;
    constraints.weighty = 1;
    add(createMainPanel(), constraints);
    
    // Add the disclaimer
    constraints.gridy ++;
    // The disclaimer keeps its natural height. Its weightx of 1 and fill are carried over from the
    // main panel row.
    constraints.weighty = 0;
    constraints.fill = GridBagConstraints.BOTH;
    JTextArea disclaimerLabel = new MultilineLabel(resourceBundle.getMessage("AI_may_provide_innacurate_info"));
    disclaimerLabel.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.INFO_PANEL_TOP_BORDER),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    disclaimerLabel.setEnabled(false);
    add(disclaimerLabel, constraints);
    // Update the screen.
    updateConnectionComponentsStatus();
    
    // This runs only once every component exists, because a refresh can lead back into
    // updateConnectionComponentsStatus or the in-progress updates, which use the user button and
    // the cards.
    controller.refreshConnection();
  }
  
  /**
   * Creates the main panel for the view.
   * @return The newly created panel.
   */
  private JPanel createMainPanel() {
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    // Only the card area gets side insets. The status row below uses the full spacing insets
    // instead.
    constraints.insets.left = UIUtil.getSpacing();
    constraints.insets.right = UIUtil.getSpacing();
    
    // The cards must be added before the card panel is placed. The constructor's
    // updateConnectionComponentsStatus call then selects which card is shown.
    createCardPanels();
    mainPanel.add(cardPanel, constraints);
    
    constraints.gridy ++;
    // The operation status row keeps its height and stretches only horizontally.
    constraints.weighty = 0;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = UIUtil.getSpacingInsets();
    mainPanel.add(operationsStatusPresenter, constraints);
    
    return mainPanel;
  }
  
  /**
   * Creates all the card panels.
   */
  private void createCardPanels() {
    
    // Add the connection panel.
    cardPanel.add(new ConnectionInfoPanel(resourceBundle, controller),
        CONNECTION_INFO_PANEL_ID);
    
    // Add the connection in progress panel.
    connectionInProgress = new WaitingForConfirmationPanel(resourceBundle, controller);
      cardPanel.add(connectionInProgress,
          CONNECTION_IN_PROGRESS_PANEL_ID);
      
      // Panel with AI actions.
      JScrollPane openAIActionsPanelWithScroll = createScrollablePanel(openAIActionsPanel);
      // We increase the vertical scroll width to avoid displaying a horizontal scroll when the vertical one shows.
      openAIActionsPanelWithScroll.setMinimumSize(
          new Dimension(
              openAIActionsPanel.getMinimumSize().width + openAIActionsPanelWithScroll.getVerticalScrollBar().getPreferredSize().width, 
              openAIActionsPanel.getMinimumSize().height));
      // The minimum width includes the vertical scrollbar. For example, a content width of 200
      // with a 15-pixel scrollbar gives 215.
      cardPanel.add(openAIActionsPanelWithScroll,
          AI_ACTIONS_PANEL_ID);
      
      emailNotValidatedPanel = new EmailNotVerifiedPanel(
          controller::refreshConnection, 
          controller::resendVerificationEmail,
          resourceBundle);
      cardPanel.add(
          emailNotValidatedPanel,
          EMAIL_NOT_VERIFIED_PANEL_ID);
  }
  
  /**
   * Creates a scrollable panel.
   * 
   * @param panel The panel to make scrollable.
   * 
   * @return The scollable panel.
   */
  private JScrollPane createScrollablePanel(JPanel panel) {
    // With the horizontal scrollbar disabled, the actions panel has to fit the view width. The
    // minimum size set above keeps that width from going below the content's minimum.
    JScrollPane scrollablePanel = 
        OxygenUIComponentsFactory.createScrollPane(
            panel,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    
    scrollablePanel.setBorder(BorderFactory.createEmptyBorder());
    return scrollablePanel;
  }
  
  
  /**
   * Creates and returns the connection status panel. It contains:
   * <ul>
   *   <li>An icon signaling that a refresh connection operation is in progress.</li>
   *   <li>A user dropdown button with the connection actions.</li>
   * </ul>
   * 
   * @return the created connection status panel.
   */
  private JPanel createConnectionStatusPanel() {
    JPanel statusPanel = new JPanel(new GridBagLayout());
    statusPanel.setBorder(BorderFactory.createEmptyBorder(0, 9, 3, 9));
    
    GridBagConstraints c = new GridBagConstraints();
    
    c.gridx = 0; c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    
    c.weightx = 0;
    c.weighty = 0;
    
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;

    c.insets = UIUtil.getNoInsets();
    
    // The refresh spinner starts hidden. It is shown through setRefreshConnectionInProgressIcon.
    setRefreshConnectionInProgressIcon(false);
    statusPanel.add(refreshConnectionInProgressIcon, c);

    // A horizontal strut for a small gap.
    c.gridx += 1;
    statusPanel.add(Box.createHorizontalStrut(11), c);

    // User button. 
    userDropDownButton = new SplitMenuButton(
        "   ",
        Icons.loadIcon("/images/User.png"),
        true,
        false,
        true,
        false);
    userDropDownButton.setFocusable(false);
    // The minimum size is taken while the button still holds the three-space text. Clearing the
    // text afterwards leaves that width reserved, so the button cannot collapse to its icon alone.
    userDropDownButton.setMinimumSize(userDropDownButton.getPreferredSize());
    userDropDownButton.setText("");
    c.gridx++;
    // The only horizontal weight in this strip sits here, so with the east anchor the user button
    // is pushed to the right edge.
    c.weightx = 1;
    c.anchor = GridBagConstraints.EAST;
    statusPanel.add(userDropDownButton, c);
    
    // This wraps the empty border set at the top of the method inside a bottom separator line, so
    // the border must be set before this point.
    statusPanel.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.INFO_PANEL_TOP_BORDER),
            statusPanel.getBorder()));
   
    return statusPanel;
  }
  
  /**
   * Updates the message status.
   * 
   * @param message New message status.
   */
  @Override
  public void updateMessageStatus(String message) {
    operationsStatusPresenter.updateMessage(message);
  }

  /**
   * Adds a message to the reports panel.
   * 
   * @param message New message status.
   * @param speed The speed at which the report is displayed.
   */
  @Override
  public void updateReport(String message, UpdateReportSpeed speed) {
    // This needs setReportsPresenter to have been called first. Each report is written on its own
    // line.
    reportsPresenter.appendReport(message + "\n", speed);
  }
  
  
  /**
   * Set the completion implementation provider.
   * 
   * @param implementationProvider Provides the content inserter and the prefix extractor. May be <code>null</code>.
   */
  public void setCompletionImplementationProvider(CompletionImplementationProvider implementationProvider) {
    ContentInserter inserter = null;
    PrefixExtractor prefixExtractor = null;
    // A null provider clears both the inserter and the prefix extractor on the actions panel.
    if (implementationProvider != null) {
      inserter = implementationProvider.getCompletionInserter();
      prefixExtractor = implementationProvider.getPrefixExtractor();
    }
    
    openAIActionsPanel.setCompletionImplementation(inserter, prefixExtractor);
  }
  
  /**
   * @see MessagePresenter#updateMessageStatus(String, boolean).
   */
  @Override
  public void updateMessageStatus(String message, boolean modal) {
    // Modal messages open the workspace error dialog. Other messages only update the status line.
    if(modal) {
      PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(message);
    }
    else {
      updateMessageStatus(message);
    }
    
  }


  /**
   * Set the reports presenter to be reused in the overall plugin UI.
   * 
   * @param reportsPresenter The reports presenter.
   */
  public void setReportsPresenter(ReportsPresenter reportsPresenter) {
    this.reportsPresenter = reportsPresenter;
  }


  /**
   * Set the chat interactor.
   * 
   * @param chatInteractor The chat interactor.
   */
  public void setChatInteractor(ChatInteractor chatInteractor) {
    this.chatInteractor = chatInteractor;
  }


  /**
   * @return The completion actions keyed by category name. 
   */
  public Map<String, List<OpenAIActionBase>> getCompletionActions() {
    return openAIActionsPanel.getCompletionActions();
  }
  
  /**
   * Displays the user information in the panel.
   * 
   * @param user User whose information is displayed
   */
  public void displayUserInformationInPanel(Auth0User user) {
    // A null user empties the text, and a null tooltip removes the tooltip entirely.
    if (user != null) {
      String displayName = user.getDisplayName();
      
      userDropDownButton.setText(displayName);
      userDropDownButton.setToolTipText(displayName);
    } else {
        userDropDownButton.setText("");
        userDropDownButton.setToolTipText(null);
    }

    // Now, the preferred size of the button is correct, so we can restrict its maximum size.
    userDropDownButton.setMaximumSize(userDropDownButton.getPreferredSize());
  }

  /**
   * This method will update the connection components status (the user button, its actions and the card to show) according to the authentication info manager state.
   *
   * If it is connected but the account is not verified, the email not verified card is shown. If it is connected and verified,
   * the AI actions card is shown. Otherwise the connection info card is shown.
   */
  public void updateConnectionComponentsStatus() {
    // This re-enables the button that the in-progress updates disable.
    userDropDownButton.setEnabled(true);
    boolean isConnected = authenticationInfoManager.isConnected();
    if(isConnected) {
      // An unverified account is expected to have a user. A null user here would throw when its
      // email is read.
      if(!authenticationInfoManager.isAccountVerified()) {
        final Auth0User auth0User = authenticationInfoManager.getUser();
        emailNotValidatedPanel.updateUser(auth0User.getEmail());
        cardPanelLayout.show(cardPanel,
            EMAIL_NOT_VERIFIED_PANEL_ID);
      }
      else {
        cardPanelLayout.show(cardPanel, 
            AI_ACTIONS_PANEL_ID);
        // The spinner is hidden only once the account is connected and verified. The other
        // branches leave its visibility unchanged.
        setRefreshConnectionInProgressIcon(false);
      }
    } else {
      cardPanelLayout.show(cardPanel, 
          CONNECTION_INFO_PANEL_ID);
    }
    
    // A disconnected manager may return a null user, which clears the button text and tooltip.
    displayUserInformationInPanel(authenticationInfoManager.getUser());
    updateConnectionActionsInDropdown();
  }
  
  /**
   * Update the UI to signal that a connection operation is in progress.
   */
  public void updateConnectionInProgressStatus() {
    // The button stays disabled until updateConnectionComponentsStatus enables it again.
    cardPanelLayout.show(cardPanel, 
        CONNECTION_IN_PROGRESS_PANEL_ID);
    userDropDownButton.setEnabled(false);
  }
  
  /**
   * Update the UI to signal that a connection operation is in progress and 
   * also set the user code card.
   * 
   * @param userCode User code for logging the user. 
   */
  public void updateConnectionInProgressStatus(String userCode) {
    // This is the same as the overload without a code, and it also shows the code on the waiting
    // card.
    cardPanelLayout.show(cardPanel, 
        CONNECTION_IN_PROGRESS_PANEL_ID);
    userDropDownButton.setEnabled(false);
    connectionInProgress.setUserCode(userCode);
  }
  
  /**
   * Update the PopupMenuItems from the menu button depending on the authentication status.
   */
  private void updateConnectionActionsInDropdown() {
    // Clearing first keeps repeated status updates from piling up duplicate menu items.
    userDropDownButton.removeAll();
    if(authenticationInfoManager.isConnected()) {
      userDropDownButton.add(controller.getShowRequestsUsageAction());
      userDropDownButton.add(controller.getDisconnectAction());
    } else {
      userDropDownButton.add(controller.getConnectAction());
    }
  }

  
  /**
   * Show the "connection in progress" icon.
   * 
   * @param visible <code>true</code> if the icon is shown.
   */
  public void setRefreshConnectionInProgressIcon(boolean visible) {
    refreshConnectionInProgressIcon.setVisible(visible);
  }

  
  /**
   * Set the menu for AI actions.
   * @param aiActionsMenu The menu.
   */
  public void setAiActionsMenuBar(Menu aiActionsMenu) {
    openAIActionsPanel.setAiActionsMenuBar(aiActionsMenu);
  }
  
  /**
   * @see ChatInteractor#startChatForAction(String, String, Map)
   */
  @Override
  public void startChatForAction(String actionID, String actionDescription, Map<String, String> actionParameters) {
    // The chat calls are forwarded to the interactor given in setChatInteractor. Calling them
    // before it is set throws NullPointerException.
    chatInteractor.startChatForAction(actionID, actionDescription, actionParameters);
  }
  
  /**
   * @see ChatInteractor#setInitialActionMessages(List)
   */
  @Override
  public void setInitialActionMessages(List<Message> messages) {
    chatInteractor.setInitialActionMessages(messages);
  }

  @Override
  public void showAIAssistantMessage(ActionInteractor actionInteractor, Message message) {
    chatInteractor.showAIAssistantMessage(actionInteractor, message);
  }

  @Override
  public void showAIAssistantMessageForNotSuccessfulAction(String message) {
    chatInteractor.showAIAssistantMessageForNotSuccessfulAction(message);
  }

  @Override
  public void notifyActionStopped() {
    chatInteractor.notifyActionStopped();
  }


  @Override
  public DefaultActionInteractor getDefaultActionInteractor() {
    // The default interactor comes from the completion actions manager.
    return completionActionsManager.getDefaultActionInteractor();
  }

  /**
   * This is the same manager instance shared with the actions panel and the controller.
   */
  public CompletionActionsManager getCompletionActionsManager() {
    return completionActionsManager;
  }
}
