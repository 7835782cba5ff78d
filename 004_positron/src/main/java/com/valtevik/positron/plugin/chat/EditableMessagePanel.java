package com.valtevik.positron.plugin.chat;

import com.google.common.annotations.VisibleForTesting;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * UI panel containing an user input.
 */
public class EditableMessagePanel extends MessagePanel {

	/**
	 * Top subcomponent.
	 */
	private EditableMessageTopSubPanel editableMessageTopSubPanel;
	
	/**
	 * Constructor.
	 * 
	 * @param chatMessage     Chat message with data to display.
	 * @param messageUpdater  Updater used for various message operations.
	 */
	public EditableMessagePanel(ChatMessage chatMessage, MessageUpdater messageUpdater) {
		super(chatMessage, messageUpdater);
	}

	@Override
	protected JComponent getTopSubcomponent() {
		// The field stays null until this runs, which is why the other methods check it.
		editableMessageTopSubPanel = new EditableMessageTopSubPanel(this, messageUpdater, messageContentTextArea, getRoleLabel(), showRoleLabel());
		return editableMessageTopSubPanel;
	}
	

	/**
	 * Cancel possible edit on this message.
	 */
	public void cancelEdit() {
		if (editableMessageTopSubPanel != null) {
			editableMessageTopSubPanel.cancelEditing();			
		}
	}
	
	/**
	 * Enable/disable toolbar for this message.
	 * 
	 * @param enabled <code>true</code> to enable it.
	 */
	public void setEditableMessageToolbarEnabled(boolean enabled) {
		if (editableMessageTopSubPanel != null) {
			// The navigation level is recomputed on every enable change, not cached.
			editableMessageTopSubPanel.updateUiForLevels(messageUpdater.computeNavigationLevel(this), enabled);
		}
	}
	
	/**
	 * @return true if this message is in edit mode.
	 */
	public boolean isMessageBeingEdited() {
		// Returns false before the top panel exists.
		return (editableMessageTopSubPanel != null) && (editableMessageTopSubPanel.isMessageBeingEdited());
	}
	
	// Fragile UI API
	@VisibleForTesting
	public JButton getEditButton() {
		// These test getters expect the top panel to have been created already.
		return editableMessageTopSubPanel.getEditButton();
	}
	
	// Fragile UI API
	@VisibleForTesting
	public JButton getSubmitButton() {
		return editableMessageTopSubPanel.getSubmitButton();
	}
	
	// Fragile UI API
	@VisibleForTesting
	public JButton getCancelButton() {
		return editableMessageTopSubPanel.getCancelButton();
	}
	
	// Fragile UI API
	@VisibleForTesting
	public EditableMessageTopSubPanel getNavigationPanel() {
		return editableMessageTopSubPanel;
	}
	
	
}
