package com.valtevik.positron.plugin.chat;

/**
 * Updater for the proportions of the {@link ChatSplitPanel}.
 */
public interface ChatSplitPanelProportionsUpdater {
	
	/**
	 * @return The proportions of the two components of the {@link ChatSplitPanel}.
	 */
	double[] getProportions();

	/**
	 * Set the proportions of the two components of the {@link ChatSplitPanel}.
	 * 
	 * @param proportions The wanted proportions.
	 */
	void setProportions(double[] proportions);
	
	/**
	 * @return The height of the resizable components.
	 */
	int getHeightOfResizableComponents();
	
	
	/**
	 * @return The step to be used when updating the proportions.
	 */
	default double getUpdateStep() {
		// Each update moves the proportion by 0.02, so going from 0.8 down to 0.7 takes five
		// steps.
		return 0.02;
	}

}
