package com.valtevik.positron.plugin;

import com.valtevik.positron.core.progress.TaskListener;

import java.awt.event.ActionListener;

/**
 * Abstraction for operation progress presentation.
 */
public interface OperationProgressPresenter extends TaskListener {

	/**
	 * Update the operation message.
	 * 
	 * @param message The message to update.
	 */
	void updateMessage(String message);

	/**
	 * Add a listener for the <code>Cancel</code> action.
	 * 
	 * @param al Listener to add.
	 */
	void addCancelListener(ActionListener al);

	/**
	 * Remove the listener for the <code>Cancel</code> action.
	 * 
	 * @param al Listener to remove.
	 */
	void removeCancelListener(ActionListener al);

	/**
	 * Show the <code>Cancel</code> button.
	 * 
	 * @param showCancelButton <code>true</code> to show it, <code>false</code> to hide it.
	 */
	void showCancelButton(boolean showCancelButton);

	/**
	 * @return <code>true</code> if the operation is cancelled.
	 */
	boolean isCanceled();

}
