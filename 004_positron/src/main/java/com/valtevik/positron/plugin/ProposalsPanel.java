package com.valtevik.positron.plugin;

import com.valtevik.positron.connection.requests.AuthenticationInfoManager;
import com.valtevik.positron.connection.ui.ConnectionInfoPanel;
import com.valtevik.positron.connection.ui.WaitingForConfirmationPanel;
import com.valtevik.positron.core.openai.OpenAICompletionDetailsProvider;
import com.valtevik.positron.core.openai.actions.OpenAIActionBase;
import com.valtevik.positron.plugin.openai.OpenAIActionsPanel;
import com.valtevik.positron.plugin.openai.OpenAIFacade;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.Colors;
import com.valtevik.positron.plugin.util.Icons;
import com.valtevik.positron.plugin.util.UIUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

/**
 * Panel with actions.
 * 
 */
public class ProposalsPanel extends JPanel implements MessagePresenter {

  /**
   * Operations progress (spinner) presenter.
   */
  private OperationProgressPresenterImpl operationsStatusPresenter = new OperationProgressPresenterImpl();

  /**
   * Resource bundle.
   */
  private final PluginResourceBundle resourceBundle;

  /**
   * Open AI facade.
   */
  private transient OpenAIFacade openAIFacade;

  /**
   * Panel with actions.
   */
  private OpenAIActionsPanel openAIActionsPanel;
  
  /**
   * Panel for the reports.
   */
  private ReportsPresenter reportsPresenter;

  /**
   * The authentication info manager.
   */
  private AuthenticationInfoManager authenticationInfoManager;
  
  /**
   * The dropdown button with the connect/disconnect action.
   */
  private SplitMenuButton userDropDownButton;

  /**
   * Refresh connection in progress icon.
   */
  private final JLabel refreshConnectionInProgressIcon = new JLabel(Icons.loadIcon("/images/Spinner16.gif"));

  /**
   * AI actions panel identifier.
   */
  private static final String AI_ACTIONS_PANEL_ID = "aiActionsPanelID";
  /**
   * Connection info panel identifier.
   */
  private static final String CONNECTION_INFO_PANEL_ID = "connectionInfoPanelID";
  /**
   * Connection in progress panel identifier.
   */
  private static final String CONNECTION_IN_PROGRESS_PANEL_ID = "connectionInProgressPanelID";
  /**
   * Main panel layout.
   */
  private final CardLayout cardPanelLayout = new CardLayout();
  /**
   * The main panel.
   */
  private JPanel cardPanel = new JPanel(cardPanelLayout);
  /**
   * Panel showing connection status, see for more details {@link #updateConnectionInProgressStatus()}
   */
  private WaitingForConfirmationPanel connectionInProgress;
  /**
   * Panel&connection controller.
   */
  private AIOperationsPanelController controller;

  /**
   * The proxy details provider.
   */
  private ProxyDetailsProvider proxyProvider;

  /**
   * Constructor.
   * 
   * @param resourceBundle The resource bundle.
   * @param openAIFacade The Open AI facade.
   * @param proxyProvider The proxy provider.
   * @param authenticationInfoManager The authentication info manager.
   */
  public ProposalsPanel(
      PluginResourceBundle resourceBundle,
      OpenAIFacade openAIFacade, 
      ProxyDetailsProvider proxyProvider, 
      AuthenticationInfoManager authenticationInfoManager) {
    this.resourceBundle = resourceBundle;
    this.openAIFacade = openAIFacade;
    this.proxyProvider = proxyProvider;
    this.authenticationInfoManager = authenticationInfoManager;
    // The controller is created before the panels are built, because createCardPanels passes it to
    // the connection panels.
    this.controller = new AIOperationsPanelController(resourceBundle, proxyProvider, this, authenticationInfoManager);
    
    setLayout(new GridBagLayout());
    
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    // Row 0 stretches horizontally but never takes extra height.
    add(createConnectionStatusPanel(), constraints);
    
    // These constraints are reused, so weightx stays 1 for the rows below.
    constraints.gridy ++;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1;
    constraints.weighty = 1;
    // The main panel takes all extra vertical space.
    add(createMainPanel(), constraints);
    
    constraints.gridy ++;
    // weighty is reset to 0 so the disclaimer keeps its preferred height at the bottom.
    constraints.weighty = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    JPanel disclaimerPanel = new JPanel(new BorderLayout(10, 10));
    disclaimerPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.INFO_PANEL_TOP_BORDER), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    MultilineLabel disclaimerLabel = new MultilineLabel(resourceBundle.getMessage(Tags.AI_MAY_PROVIDE_INNACURATE_INFO));
    disclaimerLabel.setEnabled(false);
    disclaimerPanel.add(disclaimerLabel, BorderLayout.CENTER);
    add(disclaimerPanel, constraints);

    // This needs userDropDownButton and the cards, both created by the add calls above. The shown
    // state is set before the connection is refreshed.
    updateConnectionComponentsStatus();
    controller.refreshConnection();
  }
  
  /**
   * Create the main panel.
   * 
   * @return the main panel.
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
    constraints.insets.left = UIUtil.getSpacing();
    
    // This must run before any card is shown by id. It also creates openAIActionsPanel, which
    // setCompletionImplementationProvider and getCompletionActions rely on.
    createCardPanels();
    mainPanel.add(cardPanel, constraints);
    
    constraints.gridy++;
    constraints.weighty = 0;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = UIUtil.getSpacingInsets();
    mainPanel.add(operationsStatusPresenter, constraints);
    
    return mainPanel;
  }

  /**
   * Create the card panels and add them to the main panel.
   */
  private void createCardPanels() {
    cardPanel.add(new ConnectionInfoPanel(resourceBundle, controller), CONNECTION_INFO_PANEL_ID);
    
    connectionInProgress = new WaitingForConfirmationPanel(resourceBundle, controller);
    cardPanel.add(connectionInProgress, CONNECTION_IN_PROGRESS_PANEL_ID);
    
    openAIActionsPanel = new OpenAIActionsPanel(this, new OpenAICompletionDetailsProvider(openAIFacade, proxyProvider), operationsStatusPresenter);
    JScrollPane openAIActionsPanelWithScroll = createScrollablePanel(openAIActionsPanel);
    // The minimum width reserves room for the vertical scrollbar, so the content is not squeezed
    // when the bar appears. For example, 200 plus a 15 wide bar gives 215.
    openAIActionsPanelWithScroll.setMinimumSize(new Dimension(openAIActionsPanel.getMinimumSize().width + openAIActionsPanelWithScroll.getVerticalScrollBar().getPreferredSize().width,
        openAIActionsPanel.getMinimumSize().height));
    cardPanel.add(openAIActionsPanelWithScroll, AI_ACTIONS_PANEL_ID);
  }
  
  /**
   * Create a JScrollPane and add the panel to it.
   *  
   * @param panel The panel to add.
   * @return the JScrollPane.
   */
  private JScrollPane createScrollablePanel(JPanel panel) {
    JScrollPane scrollPane = OxygenUIComponentsFactory.createScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    
    return scrollPane;
  }

  /**
   * Create the panel with the user name and connect/disconnect button.
   * 
   * @return the panel.
   */
  private JPanel createConnectionStatusPanel() {
    JPanel statusPanel = new JPanel(new GridBagLayout());
    statusPanel.setBorder(BorderFactory.createEmptyBorder(0, 9, 3, 9));
    
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.insets = UIUtil.getNoInsets();
    
    // The spinner starts hidden. Only setRefreshConnectionInProgressIcon(true) shows it.
    setRefreshConnectionInProgressIcon(false);
    statusPanel.add(refreshConnectionInProgressIcon, c);
    c.gridx ++;
    statusPanel.add(Box.createHorizontalStrut(11), c);
    // The blank text matches the placeholder used in displayUserInformationInPanel. The minimum
    // size is pinned to it so the button does not collapse.
    userDropDownButton = new SplitMenuButton("   ", Icons.loadIcon("/images/User.png"), true, false, true, false);
    userDropDownButton.setFocusable(false);
    userDropDownButton.setMinimumSize(userDropDownButton.getPreferredSize());
    c.gridx ++;
    c.weightx = 1;
    c.anchor = GridBagConstraints.EAST;
    statusPanel.add(userDropDownButton, c);

    // The empty border set above becomes the inner border under a bottom line.
    statusPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.INFO_PANEL_TOP_BORDER), statusPanel.getBorder()));
    return statusPanel;
  }

  @Override
  public void updateMessageStatus(String message) {
    operationsStatusPresenter.updateMessage(message);
  }

  @Override
  public void updateReport(String message, UpdateReportSpeed speed) {
    // setReportsPresenter must have been called before any report arrives. A newline is added to
    // every report.
    reportsPresenter.appendReport(message + "\n", speed);
  }

  /**
   * Set the completion implementation on the OpenAI actions panel.
   * 
   * @param implementationProvider Provider for the implementation.
   */
  public void setCompletionImplementationProvider(CompletionImplementationProvider implementationProvider) {
    ContentInserter inserter = null;
    PrefixExtractor prefixExtractor =  null;
    // A null provider clears both the inserter and the prefix extractor on the actions panel.
    if (implementationProvider != null) {
      inserter = implementationProvider.getCompletionInserter();
      prefixExtractor = implementationProvider.getPrefixExtractor();
    }
    openAIActionsPanel.setCompletionImplementation(
        inserter, 
        prefixExtractor);
  }

  @Override
  public void updateMessageStatus(String message, boolean modal) {
    // Modal messages go to the workspace error dialog. Others go to the status area.
    if(modal) {
      PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(message);
    } else {
      updateMessageStatus(message);
    }
  }
  
  /**
   * Set the panel for the reports.
   * 
   * @param reportsPresenter Panel for the reports.
   */
  public void setReportsPresenter(ReportsPresenter reportsPresenter) {
    this.reportsPresenter = reportsPresenter;
  }

  /**
   * Get the completion actions.
   * 
   * @return The completion actions.
   */
  public Map<String,List<OpenAIActionBase>> getCompletionActions() {
    return openAIActionsPanel.getCompletionActions();
  }

  /**
   * Display user name in the panel.
   * 
   * @param user The user name.
   */
  public void displayUserInformationInPanel(Optional<String> user) {
    if(user.isPresent()) {
      userDropDownButton.setText(user.get());
      userDropDownButton.setToolTipText(user.get());
    } else {
      userDropDownButton.setText("   ");
      userDropDownButton.setToolTipText(null);
    }
    
    // The maximum size follows the preferred size after each text change, so the button grows or
    // shrinks with the user name and never stretches past it.
    userDropDownButton.setMaximumSize(userDropDownButton.getPreferredSize());
  }

  /**
   * Update components status based on connection status.<br/><br/>
   * 
   * If connected, the info from {@link AuthenticationInfoManager} will be displayed:
   * <ul>
   *  <li>connect/disconnect button will show disconnect</li>
   *  <li>username</li>
   *  <li>display the AI functionality panel</li>
   * </ul><br/>
   * 
   * If disconnected:
   * <ul>
   *  <li>connect/disconnect button will show connect</li>
   *  <li>no username</li>
   *  <li>display the connect info panel</li>
   * </ul>
   */
  public void updateConnectionComponentsStatus() {
    // The button is re-enabled here because the in-progress states disable it.
    userDropDownButton.setEnabled(true);
    
    boolean isConnected = authenticationInfoManager.isConnected();
    if (isConnected) {
      cardPanelLayout.show(cardPanel, AI_ACTIONS_PANEL_ID);
      // The spinner is hidden only when connected. When disconnected, its visibility is left as it
      // was.
      setRefreshConnectionInProgressIcon(false);
    } else {
      cardPanelLayout.show(cardPanel, CONNECTION_INFO_PANEL_ID);
    }
    
    displayUserInformationInPanel(authenticationInfoManager.getUser());
    updateConnectionActionsInDropdown();
  }
  
  /**
   * Show panel where the "in-progress" connection status is displayed
   * and disable the dropdown button.
   */
  public void updateConnectionInProgressStatus() {
    cardPanelLayout.show(cardPanel, CONNECTION_IN_PROGRESS_PANEL_ID);
    this.userDropDownButton.setEnabled(false);
  }

  /**
   * Show panel where the "in-progress" connection status is displayed, together with the user code.
   * 
   * @param userCode The user code.
   * @param verificationURL The verification URL.
   */
  public void updateConnectionInProgressStatus(String userCode, String verificationURL) {
    cardPanelLayout.show(cardPanel, CONNECTION_IN_PROGRESS_PANEL_ID);
    this.userDropDownButton.setEnabled(false);
    connectionInProgress.setUserCode(userCode);
  }

  /**
   * Update the {@link #userDropDownButton} actions based on the connection state.
   */
  private void updateConnectionActionsInDropdown() {
    // The old entry is removed first, so the menu holds exactly one of connect or disconnect.
    userDropDownButton.removeAll();
    if(authenticationInfoManager.isConnected()) {
      userDropDownButton.add(controller.getDisconnectAction());
    } else {
      userDropDownButton.add(controller.getConnectAction());
    }
  }

  /**
   * Show/hide the connection refresh icon.
   * 
   * @param visible <code>true</code> to show the icon.
   */
  public void setRefreshConnectionInProgressIcon(boolean visible) {
    this.refreshConnectionInProgressIcon.setVisible(visible);
  }
}
