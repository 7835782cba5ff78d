package com.valtevik.positron.eclipse.view;

import com.valtevik.ai.positron.license.exception.InvalidLicenseException;
import com.valtevik.positron.api.connector.AIConnector;
import com.valtevik.positron.api.connector.dto.ModelDescriptor;
import com.valtevik.positron.api.connector.param.ConnectorParamType;
import com.valtevik.positron.connector.AIConnectorsManager;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.engines.EnginesManagerProvider;
import com.valtevik.positron.core.engines.IEnginesManager;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.core.interactions.DocumentContentInteractor;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.eclipse.actions.AIActionsPopup;
import com.valtevik.positron.eclipse.chat.ChatConfigurator;
import com.valtevik.positron.eclipse.chat.ChatPanel;
import com.valtevik.positron.eclipse.chat.OperationProgressPresenterImpl;
import com.valtevik.positron.eclipse.completion.DirectConnectionHelper;
import com.valtevik.positron.eclipse.recordexamples.InstructionsSaver;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.PopupMenuAction;
import com.valtevik.positron.eclipse.utils.PositronUtilities;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.plugin.EnablePositronController;
import com.valtevik.positron.plugin.SAMessagePresenter;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.completion.CompletionImplementationProvider;
import com.valtevik.positron.plugin.license.DirectConnectionLicenseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lombok.Getter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.part.ViewPart;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Positron view
 */
public class PositronAssistantView extends ViewPart {
	
	/**
	 * Translations.
	 */
	private static final Translator TRANSLATOR = Translator.getInstance();
	
	/**
	 * The object that presents AI actions execution's state (is idle, is waiting for response)
	 */
	@Getter
	private OperationProgressPresenterImpl operationsStatusPresenter;

	/**
	 * The popup from which AI actions can be performed.
	 */
	protected AIActionsPopup openAIActionsPopup;

	/**
	 * Preferences action
	 */
	private Action preferencesAction;

	/**
	 * User drop down.
	 */
	private PopupMenuAction userDropDownAction;

	/**
	 * The available AI models drop down.
	 */
	private PopupMenuAction aiModelsBtn;

	/**
	 * The toolbar manager.
	 */
	private IToolBarManager toolBarManager;

	/**
	 * Layout for the cards panel.
	 */
	private final StackLayout cardPanelLayout = new StackLayout();
	/**
	 * Layout panel for cards (chat, direct connection info, disabled Positron).
	 */
	private Composite cardPanel;
	/**
	 * The controller that initializes the components from the view.
	 */
	@Getter
	protected PositronAssistantPanelController assistantController;
	/**
	 * The component with actions and message panels.
	 */
	@Getter
	private ChatPanel chatPanel;

	/**
	 * The panel where register / activation messages are displayed.
	 */
	private DirectConnectionInfoPanel directConnectionInfoPanel;
	/**
	 * Component presented when Positron is disabled.
	 */
	private Composite disabledPositronPanel;
	/**
	 * Displays messages with the status of ongoing requests.
	 */
	private MessagePresenter statusPresenter;
	/**
	 * The workbench.
	 */
	@Inject
	@Getter
	IWorkbench workbench;
	/**
	 * The plugin workspace where the option listeners were registered.
	 */
	private PluginWorkspace pluginWorkspace;
	/**
	 * The option listeners registered by this view.
	 */
	private final List<WSOptionListener> optionListeners = new ArrayList<>();
	
	/**
	 * Initialize components that are related to the existence of a plugin workspace.
	 * 
	 * @param pluginWS pluginWorkspace
	 * @param proxyProvider a provider of proxy details from Oxygen's preferences
	 * @param completionActionsManager  the manager for completion actions
	 * @param chatPanel the component where we talk in chat mode.
	 * @param enablePositronController the controller for enabling Positron.
	 */
	public void initPositronPanel(PluginWorkspace pluginWS, ProxyDetailsProvider proxyProvider, 
			CompletionActionsManager completionActionsManager, ChatPanel chatPanel,
			EnablePositronController enablePositronController) {
		// The controller and chat panel are passed as method references because the controller is
		// only assigned a few lines below; the saver reads the current field values whenever it
		// needs them.
		InstructionsSaver instructionsSaver = new InstructionsSaver(this :: getAssistantController, 
				chatPanel.getFavoritesManager(), this :: getChatPanel);

		assistantController = new PositronAssistantPanelController(
				pluginWS, 
				this,
				completionActionsManager,
				enablePositronController);
		// Precondition: createPartControl must have run already, since it creates
		// directConnectionInfoPanel, openAIActionsPopup and cardPanel, which are used here.
		directConnectionInfoPanel.setController(assistantController);
		openAIActionsPopup.initPopup(completionActionsManager, pluginWS, instructionsSaver, chatPanel);
		// Only the card layout reacts to the enable option; the license check is not repeated
		// here.
		pluginWorkspace = pluginWS;
		WSOptionListener enableListener = new WSOptionListener("oxygen.positron.plugin.enable.positron") {
			@Override 
			public void optionValueChanged(WSOptionChangedEvent event) {
				reconfigureLayout();
			}
		};
		pluginWS.getOptionsStorage().addOptionListener(enableListener);
		optionListeners.add(enableListener);
		// When the connector or its model changes, the engine might change.
		addListenersToUpdateEngine(pluginWS);
		// Order matters: the layout is chosen from the enable option first, then
		// updateComponentsStatus may replace the top card with the direct connection info panel
		// when the license is invalid.
		reconfigureLayout();
		// Check if the Completion Service is ok.
		updateComponentsStatus();
	}

	/**
	 * Shows the chat panel when Positron is enabled, otherwise a panel explaining that it is disabled.
	 */
	private void reconfigureLayout() {
		if (PositronOptionsUtil.isPositronEnabled()) {
			cardPanelLayout.topControl = chatPanel;
		} else {
			// The disabled panel is built lazily on first use and reused on later toggles.
			if (disabledPositronPanel == null) {
				disabledPositronPanel = SWTUtils.createGridComposite(cardPanel, 1, 0, 5);
				Label disabledExplanationLabel = SWTUtils.createGridMultiLineLabel(disabledPositronPanel, 200, -1, 1);
				disabledExplanationLabel.setText(Translator.getInstance()
						.getTranslation("Positron_Disabled_Explanation"));
			}
			cardPanelLayout.topControl = disabledPositronPanel;
		}
		// StackLayout applies a new topControl only after the composite is laid out again.
		cardPanel.layout();
	}

	/**
	 * Add listeners to update available models in toolbar
	 * 
	 * @param pluginWS plugin workspace.
	 */
	private void addListenersToUpdateEngine(PluginWorkspace pluginWS) {
		// The list holds the direct connector option plus one model option per MODEL_COMBO_BOX
		// parameter of every connector type, so a change to any of them refreshes the models drop
		// down.
		List<String> optionTagsToListenTo = new ArrayList<>();
		// When we switch between Positron and direct connection.
		optionTagsToListenTo.add("oxygen.positron.plugin.direct.connector");
		
		for (AIConnector connector : AIConnectorsManager.getInstance().getConnectors()) {
			// Listen to the models of all connectors.
	    	connector.getParametersList().stream()
			.filter(p -> DirectConnectionHelper.isModelParam(connector, p))
			.forEach(modelParam -> 
				optionTagsToListenTo.add(
							DirectConnectionHelper.computeOptionIdentifier(connector, modelParam))
						);
		}
		
		for (String optionTag : optionTagsToListenTo) {
			WSOptionListener listener = new WSOptionListener(optionTag) {
				
				@Override
				public void optionValueChanged(WSOptionChangedEvent arg0) {
					updateEngine();
				}
			};
			pluginWS.getOptionsStorage().addOptionListener(listener);
			optionListeners.add(listener);
		}
	}

	/**
	 * Receive a message about the status of the requests.
	 * 
	 * @param message the internationalized message.
	 */
	public void updateMessageStatus(String message) {
		statusPresenter.showStatusMessage(message);
	}
	
	/**
	 * Set the completion implementation.
	 * 
	 * @param implementationProvider Completion implementation components.
	 */
	public void setCompletionImplementationProvider(
			CompletionImplementationProvider implementationProvider) {
		// A null provider clears the inserter and prefix extractor in both the popup and the chat
		// panel.
		if (implementationProvider != null) {
			ContentInserter inserter = implementationProvider.getCompletionInserter();
			DocumentContentInteractor prefixExtractor = implementationProvider
					.getPrefixExtractor();
			openAIActionsPopup.setCompletionImplementation(inserter, prefixExtractor);
			chatPanel.editorContextChanged(inserter);
		} else {
			openAIActionsPopup.setCompletionImplementation(null, null);
			chatPanel.editorContextChanged(null);
		}
	}

	

	/**
	 * Receive a message about the status of the requests.
	 * 
	 * @param message the internationalized message.
	 * @param modal   <code>true</code> if we want a modal message
	 */
	public void updateMessageStatus(String message, boolean modal) {
		statusPresenter.showStatusMessage(message, modal);
	}
	
	/**
	 * Returns the completion actions
	 * 
	 * @return the completion actions.
	 */
	public Map<String, List<PositronAIActionBase>> getCompletionActions() {
		// Stays empty when the license check throws, so callers get an empty map instead of an
		// exception.
		Map<String, List<PositronAIActionBase>> actions = Collections.emptyMap();
		try {
			assistantController.checkDirectConnectionLicense();
			actions = openAIActionsPopup.getCompletionActions();
		} catch (InvalidLicenseException e) {
			// No actions without a valid license.
		}
		return actions;
	}

	/**
	 * Update UI components to indicate to users the current status of the
	 * completion service
	 */
	public void updateComponentsStatus() {
		// Start from the restricted state: status presenter visible and toolbar items disabled.
		// Only a valid license switches to the chat and re-enables them.
		operationsStatusPresenter.setVisible(true);
		showToolbarComponents(false);

		try {
			assistantController.checkDirectConnectionLicense();
			showActionsAndChat();
		} catch (InvalidLicenseException e) {
			cardPanelLayout.topControl = directConnectionInfoPanel;
			cardPanel.layout();
		}

		// The dropdown and models button are refreshed whether or not the license check passed.
		updateConnectionActionsInDropdown();
		updateEngine();
	}

	/**
	 * Updates currently available models in toolbar.
	 */
	private void updateEngine() {
		// Cleared first so repeated calls rebuild the menu instead of appending duplicate entries.
		aiModelsBtn.clearActions();
		IEnginesManager enginesManager = EnginesManagerProvider.getInstance().getEnginesManager();
		
		// When choosing an engine is not allowed, the button is disabled and only shows the
		// connector name.
		boolean isEnginesManagerAvailable = enginesManager.isChoosingADefaultEngineAllowed();
		aiModelsBtn.setEnabled(isEnginesManagerAvailable);
		
		if (isEnginesManagerAvailable) {
			ModelDescriptor currentEngine = enginesManager.getCurrentEngineDescriptor();
			aiModelsBtn.setText(currentEngine.getUiLabel());
			
			String tooltipText = TRANSLATOR.getTranslation("Default_model_explanation");
			if (currentEngine.getDescription() != null) {
				// The model description goes below the generic explanation, after a blank line.
				tooltipText += "\n\n" + currentEngine.getDescription();
			}
			aiModelsBtn.setToolTipText(tooltipText);
			
			enginesManager.getAvailableEngines().values().forEach(list -> {
				list.forEach(descriptor -> {
					// Copied into locals so that each action keeps its own engine id and label.
					String engine = descriptor.getId();
					String engineName = descriptor.getUiLabel();
					Action changeEngineAction = new Action(engineName) {
						@Override
						public void run() {
							// The button text is updated right away, without waiting for a rebuild
							// of the menu.
							aiModelsBtn.setText(engineName);
							enginesManager.saveEngine(engine);
						}
					};
					aiModelsBtn.addAction(changeEngineAction);
					if (descriptor.getDescription() != null) {
						changeEngineAction.setToolTipText(descriptor.getDescription());
					}
				});
			});
		} else {
			AIConnector selConnector = DirectConnectionHelper.getSelectedConnector().orElse(null);
			// Falls back to "<Default>" when no connector is selected.
			aiModelsBtn.setText(selConnector != null ? selConnector.getConnectorName() : "<Default>");
			aiModelsBtn.setToolTipText(null);
		}
		
		// toolBarManager is null until fillViewToolBar has run, so the relayout is skipped before
		// that.
		if (toolBarManager instanceof ToolBarManager) {
			// Make the toolbar (and its parent) compute again its preferred 
			// size to make the models drop down fit into place.
			ToolBarManager tbm = (ToolBarManager) toolBarManager;
			
			ToolBar tb = tbm.getControl();
			tb.layout(true);
			tb.pack(true);
			tb.redraw();
			
			// The parent is also laid out and packed, so that a longer model label is not clipped.
			Composite c = tbm.getControl().getParent();
			c.layout(true);
			c.pack(true);
			c.redraw();

			// The background is applied again to the parent after packing.
			SWTUtils.setBackground(c, Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		}
	}

	/**
	 * Shows Positron's actions and chat panel.
	 */
	private void showActionsAndChat() {
		reconfigureLayout();
		operationsStatusPresenter.setVisible(false);
		showToolbarComponents(true);
	}

	/**
	 * Shows the toolbar corresponding to the Positron chat.
	 * 
	 * @param show <code>true</code> to show, <code>false</code> to hide.
	 */
	public void showToolbarComponents(boolean show) {
		// These are the three chat toolbar items enabled or disabled together. The models and
		// preferences buttons are not affected.
		chatPanel.getNewChatAction().setEnabled(show);
		chatPanel.getHistoryComponent().setEnabled(show);
		openAIActionsPopup.setEnabled(show);
	}

	/**
	 * Update the drop down actions to reflect the connection to Positron: standalone and activated, standalone not activated,
	 * connected to Enterprise and no connectors listed.
	 */
	private void updateConnectionActionsInDropdown() {
		userDropDownAction.clearActions();

		if (com.valtevik.positron.plugin.util.DirectConnectionHelper.isDirectConnection()) {
			// The register action and the null entry after it are added only for a direct
			// connection that is not covered by an Oxygen Enterprise license.
			if (! DirectConnectionLicenseManager.getInstance().isCoveredByOxygenEnterpriseLicense()) {
				userDropDownAction.addAction(assistantController.getRegisterDirectConnectionLicenseAction());
				userDropDownAction.addAction(null);
			}
		}
		
		// Preferences is always added, and always as the last entry.
		userDropDownAction.addAction(preferencesAction);
	}

	/**
	 * Update the input area status based on current selection.
	 * 
	 * @param hasSelection if there's no selection it will indicate explicitly
	 * that the selection is empty.
	 */
	public void selectionChanged(boolean hasSelection) {
		chatPanel.updateInputAreaHintBasedOnSelection(hasSelection);
	}

	@Override
	public void createPartControl(Composite parent) {
		// initial layout
		GridLayout mainLayout = new GridLayout(1, false);
		parent.setLayout(mainLayout);
		
		// card panel
		cardPanel = new Composite(parent, SWT.NONE);
		cardPanel.setLayout(cardPanelLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		cardPanel.setLayoutData(data);
		
		// Direct connection info panel.
		directConnectionInfoPanel = new DirectConnectionInfoPanel(cardPanel);
		
		// Chat panel
		chatPanel = new ChatPanel(cardPanel, this);
		// The chat panel is the initial card. reconfigureLayout and updateComponentsStatus may
		// replace it later.
		cardPanelLayout.topControl = chatPanel;
		
		// The status presenter and disclaimer are created on parent, below the card panel, so they
		// stay visible whichever card is on top.
		operationsStatusPresenter = new OperationProgressPresenterImpl(parent);
		statusPresenter = new SAMessagePresenter(operationsStatusPresenter);

		Label disclaimerLabel = SWTUtils.createGridMultiLineLabel(parent, 200, -1, 1);
		disclaimerLabel.setText(TRANSLATOR.getTranslation("AI_may_provide_innacurate_info"));
		disclaimerLabel.setEnabled(false);

		// Must run after chatPanel exists, because the menu and toolbar take its new chat and
		// history actions.
		contributeToActionBars();

		// Deferred to a later turn of the UI event loop, so the layout and the registration with
		// ChatConfigurator happen after this method has returned.
		Display.getDefault().asyncExec(() -> {
			cardPanel.layout();
			ChatConfigurator.getInstance().setPositronView(this);
		});
	}

	@Override
	public void setFocus() {
		chatPanel.setFocus();
	}

	@Override
	public void dispose() {
		if (pluginWorkspace != null) {
			for (WSOptionListener listener : optionListeners) {
				pluginWorkspace.getOptionsStorage().removeOptionListener(listener);
			}
		}
		optionListeners.clear();
		super.dispose();
	}

	/**
	 * Contribute actions to the view toolbar and view menu
	 */
	private void contributeToActionBars() {
		// The popup is created here, before initPositronPanel, which later calls initPopup on it.
		openAIActionsPopup = new AIActionsPopup();
		
		userDropDownAction = new PopupMenuAction(
				Translator.getInstance().getTranslation("Preferences"),
				IconsLoader.loadIcon("/images/SettingsToolbar16.png"));
		preferencesAction = new Action() {
			@Override
			public void run() {
				PositronUtilities.showPreferences(getSite().getShell(), "PositronPreferencePage",
						new String [] {"PositronPreferencePage", "AIServicePreferencePage", "RAGPreferencePage"});
			}
		};
		preferencesAction.setText(Translator.getInstance().getTranslation("Preferences") + "...");
		preferencesAction.setToolTipText(Translator.getInstance().getTranslation("Preferences") + "...");
		preferencesAction.setImageDescriptor(IconsLoader.loadIcon("/images/SettingsToolbar16.png"));
		
		userDropDownAction.addAction(preferencesAction);
		// The preferences action is both an entry in the drop down and the action set on the drop
		// down itself.
		userDropDownAction.setAction(preferencesAction);

		// The label stays empty until updateEngine sets it.
		aiModelsBtn = new PopupMenuAction("", null);  // We will set the text when we know the engine.

		IActionBars bars = getViewSite().getActionBars();
		fillViewPullDown(bars.getMenuManager());
		fillViewToolBar(bars.getToolBarManager());
	}

	/**
	 * Drop down menu
	 * 
	 * @param manager manager
	 */
	private void fillViewPullDown(IMenuManager manager) {
		manager.add(chatPanel.getNewChatAction());
		manager.add(new Separator());
		manager.add(preferencesAction);
	}

	/**
	 * Add actions to the toolbar
	 * 
	 * @param manager the manager
	 */
	private void fillViewToolBar(IToolBarManager manager) {
		manager.add(chatPanel.getNewChatAction());
		manager.add(chatPanel.getHistoryComponent());
		manager.add(openAIActionsPopup);
		
		manager.add(new Separator());
		
		manager.add(aiModelsBtn);
		// Kept so that updateEngine can relayout the toolbar when the model label changes.
		toolBarManager = manager;
		
		manager.add(userDropDownAction);
	}
}
