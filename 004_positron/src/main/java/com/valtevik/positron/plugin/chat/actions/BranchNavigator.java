package com.valtevik.positron.plugin.chat.actions;

/**
 * Interface for handling left and right navigation actions.
 */
public interface BranchNavigator {

	/**
	 * Navigates left.
	 */
	public void left();

	/**
	 * Navigates right.
	 */
	public void right();
	
}
