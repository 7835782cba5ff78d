package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionParam;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * Utility for the chat related components.
 */
public class ChatUtil {
	
	
	/**
	 * Create the details of a 'generic translation' action.
	 * 
	 * @return the details of the action, if the action should be created, or empty otherwise.
	 */
	public static Optional<GenericTranslationChatStartMessage> getGenericTranslationChatStartMessage(AIActionDetails actionDetails) {
		// Stays empty when no language is found, and then the action gets no start message.
		Optional<GenericTranslationChatStartMessage> startMsgDetails = Optional.empty();
		Optional<String> lang = getGenericTranslationLanguage(actionDetails);
		if (lang.isPresent()) {
			// The language goes as found into both the short title and the full instruction, so
			// "French" gives "Translate to French".
			startMsgDetails = Optional.of(new GenericTranslationChatStartMessage(
					"Translate to " + lang.get(), "Translate the selected content to " + lang.get() + " while preserving its original DITA XML markup"));
		}
		return startMsgDetails;
	}

	
	/**
	 * Get the language of a generic translation action.
	 * 
	 * @param genericTranslationActionDetails The details of the 'generic
	 *                                        translation' DITA action.
	 * @return The language if it can be identified, or empty otherwise.
	 */
	private static Optional<String> getGenericTranslationLanguage(AIActionDetails genericTranslationActionDetails) {
		Optional<String> lang = Optional.empty();
		List<ActionParam> expandParams = genericTranslationActionDetails.getExpandParams();
		// Only the first parameter named "translationLanguage" is used. Parameter names must not
		// be null here.
		Optional<ActionParam> langParam = expandParams.stream()
		.filter(p -> p.getName().equals("translationLanguage"))
				.findFirst();
		if (langParam.isPresent()) {
			String value = langParam.get().getValue();
			// A blank parameter value falls back to the stored option. If the parameter is
			// missing, the result is empty and storage is not read.
			if (value != null && !value.isBlank()) {
				//Option 1: from the action parameter
				lang = Optional.of(value);
			} else {
				//Option 2: from persistent storage
				String storedValue = PluginWorkspaceProvider.getPluginWorkspace()
						.getOptionsStorage()
						.getOption("oxygen.positron.plugin." + genericTranslationActionDetails.getId() + 
								"###---####translationLanguage", "");
				if (!storedValue.isBlank()) {
					lang = Optional.of(storedValue);
				}
			}
		}
		return lang;
	}

	
	/**
	 * Creates a popup menu added as context menu on the chat messages.
	 * 
	 * @param component  The text area to which the menu will be bound.
	 * @param actions    Additional actions.
	 * @return A menu with all additional actions, including the 'Select all' action.
	 */
	public static JPopupMenu createChatMessagePopup(JTextArea component, List<AbstractAction> actions) {
		JPopupMenu menu = OxygenUIComponentsFactory.createPopupMenu();

		// Add the extra options.
		actions.forEach(menu::add);

		// Add a 'Select all' menu
		menu.addSeparator();
		menu.add(new AbstractAction(
				Translator.getInstance().getTranslation("Select_all")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				component.selectAll();
			}
		});

		return menu;
	}
	
	

	/**
	 * Creates a button with an icon
	 * 
	 * @param actionName    The action name.
	 * @param actionTooltip The action description.
	 * @param icon          The icon.
	 * @param toPerform     The operation to perform when the button is pressed.
	 * @return the button.
	 */
	public static JButton createResponseActionButtonWithIcon(String actionName, String actionTooltip, Icon icon,
			Runnable toPerform) {

		JButton toolbarButton = OxygenUIComponentsFactory.createToolbarButton(new AbstractAction(actionName, icon) {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				toPerform.run();
			}
		}, false);

		toolbarButton.setToolTipText(actionTooltip);
		return toolbarButton;
	}
	
	
}
