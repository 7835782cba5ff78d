package com.valtevik.positron.plugin.chat;

import com.jidesoft.swing.JideSplitPane;

import javax.swing.JPanel;

/**
 * Split panel for the plugin's main UI.
 */
public class ChatSplitPanel extends JideSplitPane {
	
	/**
	 * The initial proportion of the top panel.
	 */
	public static final double INITIAL_PROPORTION_OF_TOP_PANEL = 0.8;

	
	/**
	 * Constructor.
	 * 
	 * @param topPanel    The first panel.
	 * @param bottomPanel The second panel.
	 */
	public ChatSplitPanel(JPanel topPanel, JPanel bottomPanel) {
		super(JideSplitPane.VERTICAL_SPLIT);

		add(topPanel);
		add(bottomPanel);
		
		setContinuousLayout(true);
		setProportionalLayout(true);

		// Proportions are set only after both panels are added, because the single value describes
		// the split between them.
		resetProportionsDefault();
	}
		
	
	/**
	 * Reset the proportions of the two panels to the default values.
	 */
	public void resetProportionsDefault() {
		// Two panels need one divider value, so 0.8 leaves the remaining 0.2 of the height to the
		// bottom panel.
		setProportions(new double[] { INITIAL_PROPORTION_OF_TOP_PANEL });
	}

	
}
