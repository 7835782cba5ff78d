/*
 * Shows messages to the user through workspace UI: plain status messages go to the shared progress
 * presenter, modal ones open the workspace error dialog, and information, confirmation and error
 * dialogs are built with MessageDialogBuilder.
 */
package com.valtevik.positron.plugin;

import com.valtevik.positron.actions.dialog.internal.DialogType;
import com.valtevik.positron.actions.dialog.internal.MessageDialogBuilder;
import com.valtevik.positron.core.actions.MessagePresenter;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.progress.OperationProgressPresenter;

import java.util.Map;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

public class SAMessagePresenter implements MessagePresenter {

  final OperationProgressPresenter operationsStatusPresenter;


  /**
   * Constructor
   * @param operationsStatusPresenter
   */
	public SAMessagePresenter(OperationProgressPresenter operationsStatusPresenter) {
		this.operationsStatusPresenter = operationsStatusPresenter;
	}
	
	@Override
	public void showStatusMessage(String msg) {
		operationsStatusPresenter.updateMessage(msg);
	}
 
	
	@Override
	public void showStatusMessage(String msg, boolean modal) {
		// A modal message always opens the error dialog, whatever kind of message it is.
		if(modal) {
			PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(msg);
		} else {
			showStatusMessage(msg);
		}
	}
	
	@Override
	public void showInfoMessageDialog(String title, String message, String okButtonText) {
		new MessageDialogBuilder(title, DialogType.INFO)
		.setMessage(message)
		.setOkButtonName(okButtonText)
		.setCancelButtonVisible(false)
		.buildAndShow();
	}
  
	@Override
	public MessageDialogResult showOKCancelInfoMessageDialog(String title, String message, 
			String okButtonText, String cancelButtonText) {			
		// Any result other than 1 maps to CANCEL_PRESSED.
		int result = new MessageDialogBuilder(title, DialogType.INFO)
				.setQuestionMessage(message)
				.setOkButtonName(okButtonText)
				.setCancelButtonName(cancelButtonText)
				.buildAndShow()
				.getResult();
		// A result of 1 means the OK button was pressed.
		return result == 1 ? 
				MessageDialogResult.OK_PRESSED : MessageDialogResult.CANCEL_PRESSED;
	}

	@Override
	public void showErrorMessageDialog(String message, Map<String, String> links) {
		// The dialog title is the translated "Error".
		MessageDialogBuilder messageDialogBuilder = new MessageDialogBuilder(Translator.getInstance().getTranslation("Error"), DialogType.ERROR);

		// When links is null, no links are set and the dialog shows only the message.
		if(links != null) {
			messageDialogBuilder = messageDialogBuilder.setLinks(links);
		}

		messageDialogBuilder
				.setCancelButtonVisible(false)
				.setMessage(message).buildAndShow();
	}
}
