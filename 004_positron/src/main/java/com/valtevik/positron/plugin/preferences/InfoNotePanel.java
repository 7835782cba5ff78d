package com.valtevik.positron.plugin.preferences;

import com.valtevik.positron.plugin.ui.MultilineLabel;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Info note panel in the options.
 */
class InfoNotePanel extends JPanel {
	/**
	 * Info note.
	 */
	private MultilineLabel multilineLabel;

	/**
	 * Label with the info icon.
	 */
	private JLabel infoLabel;

	/**
	 * Panel with a symbolic info icon on the left side of it, and a message for the user.
	 */
	public InfoNotePanel() {

		setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		// The icon and message should be displayed in the first row.
		gbc.gridx = 0;
		gbc.gridy = 0;
		// The vertical weight and the NORTHWEST anchor keep the icon at the top-left when the
		// message wraps to several lines.
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;

		infoLabel = new JLabel(IconsLoader.loadIcon("/images/Info12.png"));
		add(infoLabel, gbc);

		multilineLabel = new MultilineLabel("");
		gbc.gridx++;
		// Only the message column takes extra width. The left inset puts a 5-pixel gap between it
		// and the icon.
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets.left = 5;
		add(multilineLabel, gbc);
	}

	/**
	 * Set the message that should be displayed on the info panel.
	 * 
	 * @param message Message to display.
	 */
	public void setMessage(String message) {
		multilineLabel.setText(message);
	}
}
