package com.valtevik.positron.plugin.customizer;

import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.auth.requests.AuthenticationInfoManager;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.plugin.AIPositronInfoProvider;
import com.valtevik.positron.plugin.MenusActionsManager;
import com.valtevik.positron.plugin.PositronAssistantPanel;
import com.valtevik.positron.plugin.chat.ChatPanel;
import com.valtevik.positron.plugin.chat.ChatUserInputInteractor;
import com.valtevik.positron.plugin.completion.AICompletionProvidersManager;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;
import ro.sync.exml.workspace.api.standalone.ui.Menu;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Adds AI entries to the Author, Text and DITA map popups. Positron being enabled is checked on
 * every call; when it is disabled, the popup is left as it is.
 */
public class PositronPopupMenuCustomizer extends MenusAndToolbarsContributorCustomizer {

	/**
	 * The DITA Maps Manager refactoring menu key.
	 */
	private static final String AUTHOR_REFACTORING_DMM = "Author/Refactoring";
	
	/**
	 * Reference to the current plugin workspace.
	 */
	private StandalonePluginWorkspace pluginWorkspaceAccess;
	
	/**
	 * Authentication manager.
	 */
	private AuthenticationInfoManager authenticationInfoManager;

	/**
	 * Manager for the completion providers actions.
	 */
	private CompletionActionsManager completionActionsManager;

	/**
	 * Manager for the current completion provider.
	 */
	private AICompletionProvidersManager aiCompletionProviderManager;
	
	/**
	 * Panel.
	 */
	private PositronAssistantPanel positronAssistantPanel;
	
	/**
	 * Chat interactor, used to open a chat with a conversation.
	 */
	private ChatUserInputInteractor chatInteractor;
	
	/**
	 * Constructor.
	 * 
	 * @param pluginWorkspaceAccess 		Plugin workspace access.
	 * @param authenticationInfoManager     Authentication manager.
	 * @param completionActionsManager      Manager for the completion providers actions.
	 * @param aiCompletionProviderManager   Manager for the current completion provider.
	 * @param positronAssistantPanel        Panel.
	 * @param chatInteractor                Chat interactor.
	 */
	public PositronPopupMenuCustomizer(StandalonePluginWorkspace pluginWorkspaceAccess,
			AuthenticationInfoManager authenticationInfoManager, CompletionActionsManager completionActionsManager,
			AICompletionProvidersManager aiCompletionProviderManager, PositronAssistantPanel positronAssistantPanel, ChatPanel chatInteractor) {
		// The ChatPanel is kept only as a ChatUserInputInteractor, which is all the menus need.
		this.pluginWorkspaceAccess = pluginWorkspaceAccess;
		this.authenticationInfoManager = authenticationInfoManager;
		this.completionActionsManager = completionActionsManager;
		this.aiCompletionProviderManager = aiCompletionProviderManager;
		this.positronAssistantPanel = positronAssistantPanel;
		this.chatInteractor = chatInteractor;
	}
	
	@Override
	public void customizeAuthorPopUpMenu(JPopupMenu popUp, AuthorAccess authorAccess) {
		if (PositronOptionsUtil.isPositronEnabled()) {
			addAiAssistantMenu(positronAssistantPanel, AIPositronInfoProvider.getInstance().getInfo().getProductName(), popUp);
		}
	}

	@Override
	public void customizeTextPopUpMenu( JPopupMenu popUp, WSTextEditorPage textPage) {
		if (PositronOptionsUtil.isPositronEnabled()) {
			addAiAssistantMenu(positronAssistantPanel, AIPositronInfoProvider.getInstance().getInfo().getProductName(), popUp);
		}
	}
	
	/**
	 * Add AiAssistantMenu to the popup menu.
	 * 
	 * @param positronAssistantPanel The Assistant panel
	 * @param aiAssistantMenuName    The menu name.
	 * @param popUp                  The popup menu.
	 */
	private void addAiAssistantMenu(PositronAssistantPanel positronAssistantPanel, String aiAssistantMenuName,
			JPopupMenu popUp) {
		// The separator and the AI submenu always go at the end of the popup.
		popUp.addSeparator();
		// add returns the inserted item, so the icon is set on the entry that is actually shown.
		JMenuItem menuItem = popUp.add(createAIAssistMenu(positronAssistantPanel.getCompletionActions(),
				aiAssistantMenuName, aiCompletionProviderManager, completionActionsManager, chatInteractor));
		menuItem.setIcon(IconsLoader.loadIcon("/images/DockableFramePositron16.png"));
	}
	
	  /**
	   * Create AI assistant menu from a map of category keys and list of PositronAIActionBase.
	   * 
	   * @param categActions                       Map of category keys and list of PositronAIActionBase.
	   * @param menuName                       Menu name.
	   * @param aiCompletionProvidersManager   Manages the AI completion providers.
	   * @param completionActionsManager      Manager for the completion providers actions.
	   * @param chatInteractor                Chat interactor.
	   * @return The AI assistant menu.
	   */
	  private static Menu createAIAssistMenu(Map<String, List<PositronAIActionBase>> categActions, String menuName,
	      AICompletionProvidersManager aiCompletionProvidersManager,
	      CompletionActionsManager completionActionsManager, ChatUserInputInteractor chatInteractor) {

		// A new menu is built for every popup from the panel's current action map, so it reflects
		// the actions at that moment.
		Menu aiMenu = OxygenUIComponentsFactory.createMenu(menuName);
		
		MenusActionsManager.populateAiMenu(aiMenu, categActions, aiCompletionProvidersManager, completionActionsManager, chatInteractor);
		
		return aiMenu;
	  }
	
	/**
	 * The refactoring item goes inside the existing refactoring submenu, while the AI ignore
	 * action is appended at the popup's end. No follow-up is passed because nothing needs
	 * refreshing here.
	 */
	public void customizeDITAMapPopUpMenu(JPopupMenu popUp, WSDITAMapEditorPage ditaMapEditorPage) {
		if (PositronOptionsUtil.isPositronEnabled()) {
			// One supplier serves both actions. It is only evaluated when an action runs.
			Supplier<List<URL>> dmmSelectedFilesSupplier = getDMMSelectedFilesSupplier(ditaMapEditorPage);
			DitaMapManagerAndProjectPopupMenuCustomizerUtil.customizePopUpWithRefactoringAction( 
					pluginWorkspaceAccess,
					authenticationInfoManager,
					completionActionsManager,
					aiCompletionProviderManager.getCurrentCompletionProvider(),
					popUp,
					AUTHOR_REFACTORING_DMM,
					dmmSelectedFilesSupplier);
			
			DitaMapManagerAndProjectPopupMenuCustomizerUtil.customizePopUpWithAiIgnoreAction(popUp, dmmSelectedFilesSupplier, null);
		}
	}
	
	/**
	 * Supplier which provides the selected DITA Map Manager files.
	 * 
	 * @param ditaMapEditorPage DITA Map Manager editor page.
	 * @return The selected files.
	 */
	private static Supplier<List<URL>> getDMMSelectedFilesSupplier(WSDITAMapEditorPage ditaMapEditorPage) {
		// This re-reads the map selection on each call and returns a new list. An empty selection
		// gives an empty list.
		return () -> {
			return Arrays
					.stream(ditaMapEditorPage
							.getCurrentSelectedURLs(true, false))
					.collect(Collectors.toList());
		};
	}
}
