package com.valtevik.positron.plugin.customizer;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.PositronOptionsUtil;
import com.valtevik.positron.plugin.PositronAssistantPanel;

import javax.swing.JMenuBar;

import ro.sync.exml.workspace.api.standalone.MenuBarCustomizer;
import ro.sync.exml.workspace.api.standalone.ui.Menu;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Inserts the AI menu into the main menu bar and hands the same menu to the assistant panel.
 */
public class PositronMenuBarCustomizer implements MenuBarCustomizer {

	private static final Translator TRANSLATOR = Translator.getInstance();

	private Menu aiMenu;

	private PositronAssistantPanel positronAssistantPanel;

	/**
	 * Constructor.
	 * 
	 * @param aiMenu The AI Menu base.
	 * @param positronAssistantPanel The Positron Assistant panel.
	 */
	public PositronMenuBarCustomizer(Menu aiMenu, PositronAssistantPanel positronAssistantPanel) {
		super();
		this.aiMenu = aiMenu;
		this.positronAssistantPanel = positronAssistantPanel;
	}

	@Override
	public void customizeMainMenu(JMenuBar mainMenu) {
		// Create the AI Menu.
		aiMenu = OxygenUIComponentsFactory.createMenu(TRANSLATOR.getTranslation("AI"));
		// Add the AI Menu the applications one.
		PositronMenuBarCustomizer.addAiAssistMenuToApplicationMenu(aiMenu, mainMenu);
		
		// The panel receives the menu created above, which replaces the one given to the
		// constructor. The panel and the menu bar therefore share one instance.
		positronAssistantPanel.setAiActionsMenuBar(aiMenu);

		// When Positron is disabled, the menu is still added and handed over, but the AI actions
		// are not loaded.
		if (PositronOptionsUtil.isPositronEnabled()) {
			// force loading all AI actions
			positronAssistantPanel.getAssistantController().forceLoadAllAiActions();
		}
	}

	/**
	 * Add the AI Assist menu to the application menu bar.
	 *
	 * @param aiAssistMenu The AI Assist menu.
	 * @param mainMenu The application menu bar.
	 */
	private static void addAiAssistMenuToApplicationMenu(Menu aiAssistMenu, JMenuBar mainMenu) {

		// We search for the Tools main menu entry to add the AI Menu right after it
		int noOfMenuItems = mainMenu.getMenuCount();

		// The match is on the translated "Tools" label. If no menu has that exact text, the AI
		// menu is not added to the bar.
		for (int i = 0; i < noOfMenuItems; i++) {
			if (TRANSLATOR.getTranslation("Tools").equals(mainMenu.getMenu(i).getText())) {
				// Add it after the Tools menu
				mainMenu.add(aiAssistMenu, i + 1);
			}
		}
	}

}
