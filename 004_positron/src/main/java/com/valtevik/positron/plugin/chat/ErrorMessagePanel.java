package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.ui.ThemeColorProvider;

import java.awt.Color;
import java.util.Optional;

/**
 * 
 * Represents an error message
 *
 */
public class ErrorMessagePanel extends MessagePanel {

	/**
	 * Constructor.
	 * 
	 * @param chatMessage     Chat message with data to display.
	 * @param updater         Updater used for various message operations.
	 */
	public ErrorMessagePanel(ChatMessage chatMessage, MessageUpdater updater) {
		super(chatMessage, updater);
	}

	@Override
	protected String getRoleLabel() {
		// The label is always the translated "Error", whatever role the message has.
		return Translator.getInstance().getTranslation("Error");
	}

	@Override
	protected Optional<Color> getBackgroundColor() {
		// Always supplies a color, so error messages use the theme's error background.
		return Optional.of(ThemeColorProvider.getInstance().getErrorBackgroundColor());
	}

}
