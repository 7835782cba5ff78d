package com.valtevik.positron.plugin;

import com.valtevik.ai.positron.license.exception.InvalidLicenseException;
import com.valtevik.positron.actions.AIActionsPanel;
import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.positron.api.connector.param.ConnectorParamBase;
import com.valtevik.positron.connection.ui.ConnectionInfoPanel;
import com.valtevik.positron.connection.ui.DirectConnectionInfoPanel;
import com.valtevik.positron.connection.ui.EmailNotVerifiedPanel;
import com.valtevik.positron.connection.ui.WaitingForConfirmationPanel;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.connector.openai.OpenAIConnector;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.auth.data.Auth0User;
import com.valtevik.positron.core.auth.requests.AuthenticationInfoManager;
import com.valtevik.positron.core.engines.EnginesManagerProvider;
import com.valtevik.positron.core.engines.IEnginesManager;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.OpenAIModelUtil;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.plugin.chat.ChatModel;
import com.valtevik.positron.plugin.chat.ChatPanel;
import com.valtevik.positron.plugin.completion.AICompletionProvidersManager;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.completion.CompletionImplementationProvider;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;
import com.valtevik.positron.plugin.preferences.OpenPreferencesPageAction;
import com.valtevik.positron.plugin.recordexamples.InstructionsSaver;
import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.ui.history.HistoryComponent;
import com.valtevik.positron.plugin.util.Colors;
import com.valtevik.positron.plugin.util.DirectConnectionHelper;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.UIUtil;
import com.valtevik.positron.utilities.AIProviderConstants;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ro.sync.basic.util.PlatformDetector;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;
import ro.sync.exml.workspace.api.standalone.ui.Menu;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;

/**
 * The main façade panel for the AI assistant plugin.
 */
@SuppressWarnings("serial")
public class PositronAssistantPanel extends JPanel {

 /**
	 * Internalization support.
	 */
	private static final Translator TRANSLATOR = Translator.getInstance();

	/**
   * For operation status messages.
   */
  private final OperationProgressPresenterImpl operationsStatusPresenter;
	/**
	 * The AI actions panel.
	 */
	protected AIActionsPanel openAIActionsPanel;
  /**
   * Auth0 authentication info manager.
   */
  private AuthenticationInfoManager authenticationInfoManager;
  /**
   * The button with an user icon on it.
   */
	private SplitMenuButton userDropDownButton;
	/**
	 * Choose between different AI models.
	 */
	private SplitMenuButton aiModelsBtn;
	/**
	 * An Animated Icon shown during connection refresh
	 */
	private final JLabel refreshConnectionInProgressIcon = new JLabel(
	    IconsLoader.loadAnimatedIcon("/images/Spinner.gif"));
  
  /**
   * The id of the panel with the AI actions in.
   */
  private static final String AI_ACTIONS_PANEL_ID = "aiActionsPanelID";
  /**
	 * The id of the panel with info about how to register an AI model.
	 */
	private static final String CONNECTION_INFO_PANEL_ID = "connectionInfoPanelID";
  /**
   * The id of the panel with info about how to register an AI model in direct connection mode.
   */
  private static final String DIRECT_CONNECTION_INFO_PANEL_ID = "directConnectionInfoPanelID";
  /**
	 * The id of the panel with info about the AI Assistant status.
	 */
	private static final String CONNECTION_IN_PROGRESS_PANEL_ID = "connectionInProgressPanelID";
 
  /**
   * Card shown when the signed-in account's email has not been verified yet.
   */
  private static final String EMAIL_NOT_VERIFIED_PANEL_ID = "emailNotVerifiedPanelID";
  
  private EmailNotVerifiedPanel emailNotValidatedPanel;
  
  /**
   * Card panel layout used for the card panel
   */
	private final CardLayout cardPanelLayout = new CardLayout();

	/**
	 * Card panel for the main panel.
	 */
	private JPanel cardPanel = new JPanel(cardPanelLayout);
	/**
	 * A panel displayed during the login operation
	 */
	private WaitingForConfirmationPanel connectionInProgress;
  /**
   * The controller.
   */
  protected PositronAssistantPanelController controller;
  /**
   * Manager for the completion actions.
   */
  private final CompletionActionsManager completionActionsManager;

  private ChatPanel chatPanel;

  @SuppressWarnings("rawtypes")
  private final MessagePresenter statusPresenter;
  
  /*
   * List of the components from actionsToolBar  
   */
  private List<Component> actionToolbarComponents = new ArrayList<>(); 
  

  /**
   * Constructor.
   * 
   * 
   * @param pluginWS                     Plugin workspace access.
   * @param authenticationInfoManager    Auth0 authentication info manager.
   * @param proxyDetailsProvider         Provides proxy details for the oxygen installation
   * @param completionActionsManager     Manager for the completion actions.
   * @param operationsStatusPresenter    For operation status messages.
   * @param chatPanel                    The chat panel.
   * @param enablePositronController     The instance which receives the commands related with opening
   *                                     the preferences pages.
   * @param aiCompletionProviderManager  Used to select the editor`s agent
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public PositronAssistantPanel(
      StandalonePluginWorkspace pluginWS,
      AuthenticationInfoManager authenticationInfoManager,
      ProxyDetailsProvider proxyDetailsProvider,
      CompletionActionsManager completionActionsManager,
      OperationProgressPresenterImpl operationsStatusPresenter,
      ChatPanel chatPanel,
      EnablePositronController enablePositronController,
      AICompletionProvidersManager aiCompletionProviderManager
      ) {

    this.authenticationInfoManager = authenticationInfoManager;
    this.operationsStatusPresenter = operationsStatusPresenter;
    this.statusPresenter = new SAMessagePresenter(operationsStatusPresenter);
  
    this.completionActionsManager = completionActionsManager;
    
    // The controller and chat panel are handed over as suppliers rather than values. The
    // controller field is only assigned a few lines below, so a plain reference here would capture
    // null; the method reference reads the field when InstructionsSaver needs it.
    InstructionsSaver instructionsSaver = new InstructionsSaver(
        this::getAssistantController,
        chatPanel.getFavoritesManager(),
        () -> chatPanel);
    
    this.chatPanel = chatPanel;
    // The chat panel UI is initialized before the controller and the actions panel are built,
    // since both receive this chat panel.
    this.chatPanel.initializeUI(completionActionsManager);
    
    this.controller = new PositronAssistantPanelController(
        pluginWS,
        proxyDetailsProvider,
        this,
        authenticationInfoManager,
        aiCompletionProviderManager,
        completionActionsManager,
        enablePositronController,
        this.chatPanel);

    openAIActionsPanel = new AIActionsPanel(
        completionActionsManager,
        pluginWS,
        instructionsSaver,
        this.chatPanel,
        aiCompletionProviderManager,
        this.chatPanel);

    // Toggling the enable option rebuilds the whole panel, switching between the assistant UI and
    // the deactivation explanation.
    pluginWS.getOptionsStorage().addOptionListener(new WSOptionListener("oxygen.positron.plugin.enable.positron") {
      @Override
      public void optionValueChanged(WSOptionChangedEvent event) {
        // Reconfigure the layout.
        reconfigureLayout();
      }
    });
    
    // Must run after the controller and the actions panel exist. The card panels are built with
    // the controller, the toolbar embeds openAIActionsPanel, and the status update at the end
    // reads the toolbar buttons.
    reconfigureLayout();
    
    // Only a Positron connection needs its authentication state refreshed at startup; a direct
    // connection is checked through its license instead.
    if(!DirectConnectionHelper.isDirectConnection()) {
      // Refresh the connection status when not using a direct connection
      controller.refreshConnection();
    }
    
    setFocusable(false);

    addListenersToUpdateEngine(pluginWS);
  }

  
  /**
   * Update the UI when the option is changed.
   */
  private void reconfigureLayout() {
    // Remove all components.
    this.removeAll();
    
    if (PositronOptionsUtil.isPositronEnabled()) {
      // Recreate the UI.
      layoutPositronUI();
    } else {
      // Add the Positron deactivation explanation.
      addPositronDeactivationExplanation();
    }
    
    // Redo the layout
    this.revalidate();
    // Re-paint
    this.repaint();
  }


  /**
   * Adds an explanation about the fact that the user disabled the plugin, via an option.
   */
  private void addPositronDeactivationExplanation() {
    // Configure the layout
    this.setLayout(new GridBagLayout());
    
    // The constraints
    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 2;
    c.weightx = 1;
    c.insets = new Insets(0, 5, 0, 3);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.FIRST_LINE_START;

    this.add(new MultilineLabel(Translator.getInstance().getTranslation("Positron_Disabled_Explanation"), false), c);

    // An empty panel with all the vertical weight keeps the explanation at the top instead of
    // centred.
    c.gridy++;
    c.weighty = 1;
    c.weightx = 0;
    this.add(new JPanel(), c);
  }


  /**
   * Create the Positron UI. 
   */
  private void layoutPositronUI() {
    this.setLayout(new GridBagLayout());
    
    // The constraints
    GridBagConstraints c = new GridBagConstraints();
    
    // Row 0 holds the toolbar, row 1 the main content, which takes all spare space, and row 2 the
    // warning line, which never grows vertically.
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.FIRST_LINE_START;
    
    // Create the toolbar which has dropdowns for various tools
    JPanel actionsToolBar = createToolBarPanel();
    
    this.add(actionsToolBar, c);

    c.gridy++;
    
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;

    // Main content panel with the actions
    this.add(createMainPanel(), c);
    
    c.gridy++;
    c.weighty = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    
    String warning = TRANSLATOR.getTranslation("AI_may_provide_innacurate_info");
    JLabel message = new JLabel(trimWarning(warning));
    message.setToolTipText(warning);
    message.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.INFO_PANEL_TOP_BORDER),
        BorderFactory.createEmptyBorder(5, 5, 5, 5) ));
    // Disabled so the warning is drawn greyed out, as secondary information.
    message.setEnabled(false);
    this.add(message, c);
    
    // Must come after createToolBarPanel, which creates userDropDownButton and aiModelsBtn; the
    // status update reads both of them.
    updateComponentsStatus();
  }
  
  /**
   * Cuts the warning to its first 40 characters plus "...". A 50-character text becomes 43
   * characters, and a text of 40 characters or fewer is returned unchanged. The full text stays
   * available in the tooltip.
   */
  private static String trimWarning(String warning) {
    return warning.length() > 40 ? warning.substring(0, 40) + "..." : warning;
  }

  
  /**
   * Adds listeners to update the connection when the option is updated
   * @param pluginWS plugin workspace
   */
	private void addListenersToUpdateEngine(StandalonePluginWorkspace pluginWS) {
		// Which options trigger an engine refresh depends on the connection mode. A direct
		// connection watches the connector choice and the engine parameter of the OpenAI
		// connector. A Positron connection watches the default engine model option.
		List<String> optionTagsToListenTo = new ArrayList<>();

		// If direct connection
		if (DirectConnectionHelper.isDirectConnection()) {
			optionTagsToListenTo.add("oxygen.positron.plugin.direct.connector");
			// and also add the id for the param of the model selector
      AIConnector openAIConnector = AIConnectorsManager.getInstance().getConnector("open-ai-connector");
      // The cast assumes the connector registered as "open-ai-connector" is an OpenAIConnector.
      ConnectorParamBase connectorParamForId = DirectConnectionHelper.getConnectorParamById(openAIConnector, 
          ((OpenAIConnector)openAIConnector).getEngineParam());
      String engineKey = DirectConnectionHelper.computeOptionIdentifier(openAIConnector, connectorParamForId);
      optionTagsToListenTo.add(engineKey);
		} else {
		  // If we're in Positron connection, we want to listen for changes for engines
			optionTagsToListenTo.add("default.engine.model");
		}
		
		// One listener per option tag; any of them refreshes the engine chooser.
		optionTagsToListenTo.forEach(optionTag -> {
			// Set a listener to update the engine when the option changes
			pluginWS.getOptionsStorage().addOptionListener(new WSOptionListener(optionTag) {
				@Override
				public void optionValueChanged(WSOptionChangedEvent newOption) {
					updateEngine();
				}
			});
		});
  }
  
  /**
   * @return the main panel (the one that holds the card panel).
   */
  protected JPanel createMainPanel() {
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets.left = 0;
    c.insets.right = 0;

    createCardPanels();

    mainPanel.add(cardPanel, c);
    c.gridy ++;
    c.weightx = 1;
    c.anchor = GridBagConstraints.LAST_LINE_START;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = UIUtil.getSpacingInsets();
    // The operations status line sits below the cards. It is hidden once the actions and chat are
    // shown.
    mainPanel.add(operationsStatusPresenter, c);
    
    return mainPanel;
  }
  
  /**
   * Create the card panels that are used in the main card panel.
   */
  protected void createCardPanels() {
    // These ids are the names cardPanelLayout.show switches on; a card must be registered under
    // the same constant that is later shown.
    cardPanel.removeAll();
    cardPanel.add(new ConnectionInfoPanel(controller), CONNECTION_INFO_PANEL_ID);
    cardPanel.add(new DirectConnectionInfoPanel(controller), DIRECT_CONNECTION_INFO_PANEL_ID);
    connectionInProgress = new WaitingForConfirmationPanel(controller);
    cardPanel.add(connectionInProgress, CONNECTION_IN_PROGRESS_PANEL_ID);

    cardPanel.add(chatPanel, AI_ACTIONS_PANEL_ID);

    // The email card can either recheck the connection or ask for the verification email to be
    // sent again.
    emailNotValidatedPanel = new EmailNotVerifiedPanel(controller::refreshConnection, controller::resendVerificationEmail);
    cardPanel.add(emailNotValidatedPanel, EMAIL_NOT_VERIFIED_PANEL_ID);
    
    
  }

  /**
   * Creates a panel with the toolbar at the top of the panel.
   * 
   * @return A panel with the toolbar at the top of the panel
   */
  private JPanel createToolBarPanel() {
    JPanel toolbarPanel = new JPanel(new GridBagLayout());
    actionToolbarComponents.clear();
    toolbarPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    
    GridBagConstraints gc = new GridBagConstraints();
    
    gc.gridx = 0;
    gc.gridy = 0;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gc.weightx = 0;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.NONE;
    gc.anchor = GridBagConstraints.LINE_START;
    // macOS gets a slim top inset; other platforms get none.
    gc.insets = PlatformDetector.isMacOS() ? UIUtil.getSlimInsetsTop() : UIUtil.getNoInsets();
   
    // Optional toolbar items may be null. The column index advances only when an item is added, so
    // no empty columns are left.
    AbstractButton newChatButton = chatPanel.getNewChatButton();
    if(newChatButton != null) {
      toolbarPanel.add(newChatButton, gc);
      // Items in this list are hidden until the chat is usable; see showToolbarComponents.
      actionToolbarComponents.add(newChatButton);
      gc.gridx ++;
    }
    
    AbstractButton chatSwitchButton = chatPanel.getChatSwitchButton();
    if(chatSwitchButton != null) {
      toolbarPanel.add(chatSwitchButton, gc);
      actionToolbarComponents.add(chatSwitchButton);
      gc.gridx ++;
    }
    
    @SuppressWarnings({ "unchecked" })
      HistoryComponent<ChatModel> historyComponent = chatPanel.getHistoryComponent();
    if(historyComponent != null) {
      toolbarPanel.add(historyComponent, gc);
      actionToolbarComponents.add(historyComponent);
      gc.gridx ++;
    }
    
    // Add the actions toolbar
    toolbarPanel.add(openAIActionsPanel, gc);
    actionToolbarComponents.add(openAIActionsPanel);
    
    // Add a filler
    JPanel filler = new JPanel();
    // The filler takes all extra width, pushing the spinner, engine chooser and user button to the
    // right end.
    gc.gridx ++;
    gc.weightx = 1;
    gc.fill = GridBagConstraints.HORIZONTAL;

    toolbarPanel.add(filler, gc);
    
    gc.weightx = 0;
    gc.fill = GridBagConstraints.NONE;
    
    gc.gridx++;
    // The spinner starts hidden and is shown only while the connection is being refreshed.
    setRefreshConnectionInProgressIcon(false);
    toolbarPanel.add(refreshConnectionInProgressIcon, gc);
    
    aiModelsBtn = new SplitMenuButton(
        "Engine", null, true, true, true, false);
    
    gc.gridx ++;
    gc.anchor = GridBagConstraints.LINE_END;
    toolbarPanel.add(aiModelsBtn, gc);
    
    // Add the actions drop-down
    userDropDownButton = new SplitMenuButton(
        null, IconsLoader.loadIcon("/images/UserPositronOff16.png"), false, true, true, false);
    gc.gridx ++;
    gc.anchor = GridBagConstraints.LINE_END;
    toolbarPanel.add(userDropDownButton, gc);
 
    // The border
    toolbarPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.INFO_PANEL_TOP_BORDER),
        toolbarPanel.getBorder()));

    return toolbarPanel;
  }

  /**
   * Updates the status message.
   * @param message the status text
   */
  public void updateMessageStatus(String message) {
    statusPresenter.showStatusMessage(message);
  }
  
  /**
   * Configures for which editor kind we should add completion actions
   * @param implementationProvider the code completion provider
   */
  public void setCompletionImplementationProvider(CompletionImplementationProvider implementationProvider) {
    // A null provider means no editor is available. Completion and chat context are both cleared
    // rather than left pointing at the previous editor.
    if(implementationProvider != null) {
      ContentInserter inserter = implementationProvider.getCompletionInserter();
      DocumentContentInteractor prefixExtractor = implementationProvider.getPrefixExtractor();
      openAIActionsPanel.setCompletionImplementation(inserter, prefixExtractor);
      
      // Also notify the chat that the editor is now available
      chatPanel.editorContextChanged(implementationProvider.getCompletionInserter());
      
    } else {
      openAIActionsPanel.setCompletionImplementation(null, null);
      chatPanel.editorContextChanged(null);
    }
  }
  
  /**
   * Updates the progress status message
   * @param message the progress text
   * @param modal passed on to the status presenter
   */
  @SuppressWarnings("unchecked")
  public void updateMessageStatus(String message, boolean modal) {
    statusPresenter.showStatusMessage(message, modal);
    
  }

  /**
   * @return The code completions available for the current agent
   */
  public Map<String, List<PositronAIActionBase>> getCompletionActions() {
    // Empty map by default. A not-connected user, or a direct connection whose license check
    // fails, gets no completion actions instead of an error.
    Map<String, List<PositronAIActionBase>> completionActions = Collections.emptyMap();
    
    if(DirectConnectionHelper.isDirectConnection()) {
      try {
        controller.checkDirectConnectionLicense();
        completionActions = openAIActionsPanel.getCompletionActions();
      } catch (InvalidLicenseException e) {
        // Do nothing
      }
    } else if(authenticationInfoManager.isConnected()) {
      completionActions = openAIActionsPanel.getCompletionActions();
    }
    
    return completionActions;
  }
  
  /**
   * Display user information in the panel.
   * @param user the user entity.
   */
  public void displayUserInformationInPanel(Auth0User user) {
    Icon userIcon = IconsLoader.loadIcon("/images/UserPositronOff16.png");
    String toolTipText = null;
    
    // In direct connection mode the settings icon is shown with no tooltip, whatever user is
    // passed. Otherwise the icon reflects whether a user is signed in. A null tooltip removes any
    // previous name.
    if(DirectConnectionHelper.isDirectConnection()) {
      userIcon = IconsLoader.loadIcon("/images/SettingsToolbar16.png");
    } else  if(user != null) {
      userIcon = IconsLoader.loadIcon("/images/UserPositronOn16.png");
      toolTipText = user.getDisplayName();
    }
    userDropDownButton.setIcon(userIcon);
    userDropDownButton.setToolTipText(toolTipText);
 
  }
  
  /**
   * Updates the UI to display the appropiate panel depending on the connection
   * status.
   */
  public void updateComponentsStatus() {
    // Resets state that other paths change. The user button is disabled by
    // updateConnectionInProgressStatus, so it is enabled again here. The status line is shown and
    // the toolbar items are hidden, and only showActionsAndChat reverses that.
    userDropDownButton.setEnabled(true);

    operationsStatusPresenter.setVisible(true);
    showToolbarComponents(false);
    if(DirectConnectionHelper.isDirectConnection()) {
      try {
        controller.checkDirectConnectionLicense();
        showActionsAndChat();
      } catch (InvalidLicenseException e) {
        cardPanelLayout.show(cardPanel, DIRECT_CONNECTION_INFO_PANEL_ID);
      }
    } else {
      boolean isConnected = authenticationInfoManager.isConnected();
      if (isConnected) {
        // The account verification check applies only to a connected Positron session. The user is
        // read from the manager and its email is shown on the verification card.
        if (!authenticationInfoManager.isAccountVerified()) {
          Auth0User auth0User = authenticationInfoManager.getUser();
          emailNotValidatedPanel.updateUser(auth0User.getEmail());
          cardPanelLayout.show(cardPanel, EMAIL_NOT_VERIFIED_PANEL_ID);
        } else {
          showActionsAndChat();
        }
      } else {
        cardPanelLayout.show(cardPanel, CONNECTION_INFO_PANEL_ID);
      }
    }
    // In direct connection mode the user passed here is ignored by displayUserInformationInPanel.
    displayUserInformationInPanel(authenticationInfoManager.getUser());
    
    // The dropdown actions and the engine list depend on connection state, so both are rebuilt on
    // every status update.
    updateConnectionActionsInDropdown();
    updateEngine();
  }

	/**
	 * Updates the engine available in the UI, and marks selected the engine set in
	 * the preferences
	 */
	private void updateEngine() {
    if (aiModelsBtn == null) {
      return;
    }
		// Clear the previous options
    aiModelsBtn.removeAll();

    IEnginesManager enginesManager = EnginesManagerProvider.getInstance().getEnginesManager();
    // The engine chooser is hidden entirely when choosing a default engine is not allowed; no
    // items are added in that case.
    boolean isEnginesManagerAvailable = enginesManager.isChoosingADefaultEngineAllowed();
    aiModelsBtn.setVisible(isEnginesManagerAvailable);
    if (isEnginesManagerAvailable) {
      // Init the engine text
      String currentEngine = enginesManager.getCurrentEngine();
      aiModelsBtn.setText(getEngineName(currentEngine));
      aiModelsBtn.setToolTipText(
          TRANSLATOR.getTranslation(
              "Default_model_explanation")
              + "\n\n"
              + OpenAIModelUtil.computeModelTooltip(currentEngine, true));

      List<String> availableEngines = enginesManager.getAvailableEngines().values().stream()
          .flatMap(List::stream).map(ModelDescriptor::getId).collect(Collectors.toList());
      availableEngines.forEach(engine -> {
        String engineName = getEngineName(engine);
        // Each action captures its own engine id. Choosing it updates the button text at once and
        // saves the engine as the new default.
        AbstractAction changeEngineAction = new AbstractAction(engineName) {
          @Override
          public void actionPerformed(ActionEvent e) {
            aiModelsBtn.setText(engineName);
            enginesManager.saveEngine(engine);
          }
        };
        aiModelsBtn.add(changeEngineAction);
        changeEngineAction.putValue(AbstractAction.SHORT_DESCRIPTION, OpenAIModelUtil.computeModelTooltip(engine, false));
      });
    }
	}
	
	/**
	 * @param engine the engine id as saved in the options
	 * @return the mapping for the name of the engine
	 */
	private String getEngineName(String engine) {
	  // The "<Default>" placeholder stored in the options is turned into the real default engine
	  // id before its display label is looked up.
	  if("<Default>".equals(engine)) {
	    engine = AIProviderConstants.DEFAULT_ENGINE.getId();
	  }
	  return OpenAIModelUtil.getUILabelForModelID(engine);
	}

	/**
	 * Show the panels, after connected
	 */
  private void showActionsAndChat() {
    cardPanelLayout.show(cardPanel, AI_ACTIONS_PANEL_ID);
    setRefreshConnectionInProgressIcon(false);
    operationsStatusPresenter.setVisible(false);
    showToolbarComponents(true);
  }
  /**
   * Shows or hides all components from actionsToolbar
   */
  public void showToolbarComponents(boolean showComps) {
    int toolbarCompsCnt = actionToolbarComponents.size();
    for(int i = 0; i < toolbarCompsCnt; i++) {
      actionToolbarComponents.get(i).setVisible(showComps);
    }
  }
  
  
  
  /**
   * Updates the UI to display the appropiate panel when the connection is in progress.
   */
  public void updateConnectionInProgressStatus() {
    cardPanelLayout.show(cardPanel, CONNECTION_IN_PROGRESS_PANEL_ID);
    // The user menu stays disabled while connecting and is enabled again by
    // updateComponentsStatus.
    userDropDownButton.setEnabled(false);
  }

  /**
   * Updates the UI to display the appropiate panel when the connection is in progress.
   * Also sets the userCode , which is already received.
   * @param userCode User code
   */
  public void updateConnectionInProgressStatus(String userCode) {
    cardPanelLayout.show(cardPanel, CONNECTION_IN_PROGRESS_PANEL_ID);
    userDropDownButton.setEnabled(false);
    // The user code is already known here, so it is shown on the waiting card right away.
    connectionInProgress.setUserCode(userCode);
  }

  /**
   * Updates the authentication actions presented in the dropdown menu.
   */
  private void updateConnectionActionsInDropdown() {
    userDropDownButton.removeAll();

    if(DirectConnectionHelper.isDirectConnection()) {
      // The license registration action is offered only when the Oxygen Enterprise license does
      // not already cover the direct connection.
      if(!DirectConnectionLicenseManager.getInstance().isCoveredByOxygenEnterpriseLicense()) {
        userDropDownButton.add(controller.getRegisterDirectConnectionLicenseAction());
        userDropDownButton.addSeparator();
      }
    } else {
      if (authenticationInfoManager.isConnected()) {
        userDropDownButton.add(controller.getMyAccountAction());
        userDropDownButton.add(controller.getDisconnectAction());
      } else {
        userDropDownButton.add(controller.getConnectAction());
      }
      // The separator always sits before the preferences entry added below.
      userDropDownButton.addSeparator();
    }
    
    // Open preferences action
    userDropDownButton.add(new OpenPreferencesPageAction());
  }
  
  /**
   * Shows or hides the toolbar icon displayed while the connection is being refreshed.
   */
  public void setRefreshConnectionInProgressIcon(boolean visible) {
    refreshConnectionInProgressIcon.setVisible(visible);
	}
  
  /**
   * Sets the AI actions menuBar  
   * @param aiActionsMenu AI actions menuBar Menu
   */
  public void setAiActionsMenuBar(Menu aiActionsMenu) {
    openAIActionsPanel.setAiActionsMenuBar(aiActionsMenu);
    // The same menu is given to both the actions panel and the controller.
    controller.setAiActionsMenuBar(aiActionsMenu);
  }
  
  /**
   * @return Manager for the completion actions.
   */
  public CompletionActionsManager getCompletionActionsManager() {
    return completionActionsManager;
  }

  /**
   * Also read lazily through the supplier given to InstructionsSaver in the constructor.
   */
  public PositronAssistantPanelController getAssistantController() {
    return controller;
  }

  public ChatPanel getChatPanel() {
    return chatPanel;
  }

  /**
   * Called when the selected editor context is changed
   * @param hasSelection the selection state
   */
  public void selectionChanged(boolean hasSelection) {
    chatPanel.updateInputAreaHintBasedOnSelection(hasSelection);
  }
}
