package com.valtevik.positron.core.actions;

import java.util.Map;

/**
 * Present messages (both user-induced and resulted from server communication / interactions with other components) 
 * in various ways.
 *
 */
public interface MessagePresenter {
  
	/**
	 * Shows a message in the status bar.
	 *  
	 * @param message the message to present
	 */
	public void showStatusMessage(String message);
	
	/**
	 * Shows a message in the status bar.
	 *  
	 * @param message the message to present
	 * @param isBad <code>true</code> to present message in red.
	 */
	public void showStatusMessage(String message, boolean isBad);
	
	/**
	 * Shows a message in a popup dialog.
	 * 
	 * @param message the message to present
	 * @param links A dictionary containing hyperlinks which might be part of the message. All
	 * hyperlinks that appear within the message should have the key corresponding to the value 
	 * of the message (any spaces in the beginning of the key are ignored)
	 */
	public void showErrorMessageDialog(final String message, Map<String, String> links);
	
	/**
	 * Shows a message in a popup dialog, with <code>INFORMATION</code> signification.
	 * 
	 * @param title The title of the dialog
	 * @param mainMessage The main message to present
	 * @param messageDetails Other details about the message to present
	 */
	public void showInfoMessageDialog(final String title, final String mainMessage, final String messageDetails);
	
    /**
     * Displays a message dialog with "OK" and "Cancel" buttons, where the "OK" click indicates that the user accepts the document modifications
     * 
     * @param title The dialog title
     * @param mainMessage Main text message information
     * @param messageDetails Details about the message
     * @param okButtonText The text to display on the OK button
     * @return The button pressed by the user.
     */
	public MessageDialogResult showOKCancelInfoMessageDialog(String title,
			String mainMessage, String messageDetails, String okButtonText);
	
	/**
	 * The outcomes of showOKCancelInfoMessageDialog. OK_PRESSED means the user accepted the
	 * document modifications.
	 */
	enum MessageDialogResult {
	    OK_PRESSED, CANCEL_PRESSED
	}
}
