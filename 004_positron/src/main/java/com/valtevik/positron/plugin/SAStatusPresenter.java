package com.valtevik.positron.plugin;

import com.valtevik.positron.actions.dialog.internal.DialogType;
import com.valtevik.positron.actions.dialog.internal.MessageDialogBuilder;
import com.valtevik.positron.core.actions.StatusPresenter;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.progress.OperationProgressPresenter;

import java.util.Map;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Sends status text to the progress presenter, and error text to dialogs when asked.
 */
public class SAStatusPresenter implements StatusPresenter { 

	final OperationProgressPresenter operationsStatusPresenter;

	public SAStatusPresenter(OperationProgressPresenter operationsStatusPresenter) {
		this.operationsStatusPresenter = operationsStatusPresenter;
	}
	
	/**
	 * Update status message
	 * 
	 * @param message status message
	 */
	@Override
	public void updateMessageStatus(String message) {
		operationsStatusPresenter.updateMessage(message);
	}

	/**
	 * Update status message.
	 * 
	 * @param message status message
	 * @param modal true if we want a message dialog.
	 */
	@Override
	public void updateMessageStatus(String message, boolean modal) {
		// Only modal messages open a dialog. Non-modal ones update just the status text.
		if (modal) {
			PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(message);
		} else {
			updateMessageStatus(message);
		}
	}

	/**
	 * Show error message dialog
	 * 
	 * @param message Error message
	 * @param links   HTML resources - used for Oxygen messaging action
	 */
	public void showErrorMessageDialog(String message, Map<String, String> links) {
		MessageDialogBuilder messageDialogBuilder = new MessageDialogBuilder(
				Translator.getInstance().getTranslation("Error"), DialogType.ERROR);
		// With null links the dialog shows only the message.
		if (links != null) {
			messageDialogBuilder = messageDialogBuilder.setLinks(links);
		}

		// Without a cancel button, the dialog has a single way to be dismissed.
		messageDialogBuilder.setCancelButtonVisible(false).setMessage(message).buildAndShow();
	}
}
