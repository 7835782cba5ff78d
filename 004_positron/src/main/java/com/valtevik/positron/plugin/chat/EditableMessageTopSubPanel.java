package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.actions.BranchNavigator;
import com.valtevik.positron.plugin.chat.actions.ChatMessageNavigationWidget;
import com.valtevik.positron.plugin.util.IconsLoader;
import com.valtevik.positron.plugin.util.KeyboardUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;

/**
 * The top panel of an {@link EditableMessagePanel}. Contains the role label,
 * the edit-related actions and also the branch navigator.
 * 
 */
public class EditableMessageTopSubPanel extends JPanel {
	
	/**
	 * The updater of messages.
	 */
	private MessageUpdater messageUpdater;
	
	/**
	 * The parent of this component.
	 */
	private EditableMessagePanel parentComponent;
	
	/**
	 * The text area in the {@link #parentComponent} that holds the message content.
	 */
	private JTextArea messageContentTextArea;
	
	/**
	 * Button that allows to edit a previous message.
	 */
	private JButton editMessageButton;
	
	/**
	 * Button that allows to submit an edited message.
	 */
	private JButton submitEditButton;
	
	/**
	 * Action to submit an edited message.
	 */
	private final Action submitEditAction = createSubmitEditAction();

	/**
	 * Button that allows cancel an edit to a message.
	 */
	private JButton cancelEditButton;
	
	/**
	 * Action to cancel an edit to a message.
	 */
	private final Action cancelEditAction = createCancelEditAction();
	
	/**
	 * Panel with controls related to editing
	 * (submit/cancel the edit to a message)
	 */
	private JPanel submitAndCancelEditPanel = createSubmitAndCancelEditPanel();
	
	/**
	 * The message before starting the edit. Used in case
	 * the edit is canceled.
	 */
	private String messageBeforeStartingEdit;
	
	/**
	 * <code>true</code> if this is in edit mode.
	 */
	private boolean isMessageBeingEdited;
	
	/**
	 * Allows to navigate between branches if available.
	 */
	private ChatMessageNavigationWidget chatMessageNavigationWidget;
	
	/**
	 * Constructor.
	 * 
	 * @param parent                    The parent of this component.
	 * @param messageUpdater            Updater of messages
	 * @param messageContentTextArea    The text area in the parent that holds the
	 *                                  message content.
	 * @param roleLabelText             The role of the message's author.
	 * @param showRoleLabel             <code>true</code> to show this role in UI.
	 */
	public EditableMessageTopSubPanel(EditableMessagePanel parent, MessageUpdater messageUpdater, JTextArea messageContentTextArea, String roleLabelText, boolean showRoleLabel) {
		this.parentComponent = parent;
		this.messageUpdater = messageUpdater;
		this.messageContentTextArea = messageContentTextArea;
		setOpaque(false);
		setBorder(null);

		this.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		// The role of the user
		JLabel roleLabel = new JLabel(roleLabelText);
		roleLabel.setFont(roleLabel.getFont().deriveFont(Font.BOLD));
		roleLabel.setBorder(null);
		roleLabel.setVisible(showRoleLabel);
		this.add(roleLabel, gbc);
		
		// Add empty panel in the middle
		gbc.gridx++;
		// The filler takes all extra width, pushing the navigation widget and the Edit button to
		// the right edge.
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		JPanel fillerPanel = new JPanel();
		fillerPanel.setOpaque(false);
		fillerPanel.setBorder(null);
		this.add(fillerPanel, gbc);

		// Weight and fill are reset so the cells after the filler keep their preferred size.
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		
		// Add the navigation panel 
		gbc.gridx++;
		chatMessageNavigationWidget = 
				new ChatMessageNavigationWidget(new Supplier<BranchNavigator>() {
					
					@Override
					public BranchNavigator get() {
						// Each get returns a new navigator that acts on the parent message: right
						// passes true and left passes false.
						return new BranchNavigator() {
							
							@Override
							public void right() {
								messageUpdater.selectSiblingMessage(parent, true);
							}
							
							@Override
							public void left() {
								messageUpdater.selectSiblingMessage(parent, false);
							}
						};
					}
				});
		this.add(chatMessageNavigationWidget, gbc);
		
	    // Add the "Edit" button
		gbc.gridx++;
		editMessageButton = OxygenUIComponentsFactory.createToolbarButton(createEditMessageAction(), false);
		editMessageButton.setBorder(null);
		this.add(editMessageButton, gbc);
		
		// submitEditButton is already set here because the field initializers ran before the
		// constructor body. The shortcut on the text area runs the same submit action.
		KeyboardUtilities.setSubmitKeyboardShortcut(messageContentTextArea, submitEditButton, submitEditAction);
	}
	
	
	/**
	 * Update UI
	 * 
	 * @param navigationLevel Navigation level.
	 * @param enabled         <code>true</code> to put UI in enabled mode.
	 */
	public void updateUiForLevels(ChatMessageNavigationLevel navigationLevel, boolean enabled) {
		chatMessageNavigationWidget.updateUiForLevels(navigationLevel, enabled);
		editMessageButton.setEnabled(enabled);
	}
	
	/**
	 * Creates the panel with buttons for submitting/canceling the edit to this message.
	 * 
	 * @return A panel with buttons for submitting/canceling the edit to this
	 *         message.
	 */
	private JPanel createSubmitAndCancelEditPanel() {
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new FlowLayout());
		buttonsPanel.setOpaque(false);
		
		// This relies on submitEditAction and cancelEditAction being declared above
		// submitAndCancelEditPanel. Initializers run in declaration order, so moving those fields
		// below would hand null actions to these buttons.
		submitEditButton = OxygenUIComponentsFactory.createButton(submitEditAction);
		cancelEditButton = OxygenUIComponentsFactory.createButton(cancelEditAction);
		
		buttonsPanel.add(submitEditButton);
		buttonsPanel.add(cancelEditButton);
		
		return buttonsPanel;
	}
	
	/**
	 * Creates the 'Edit' action for editing this message.
	 * 
	 * @return the 'Edit' action for editing this message.
	 */
	private AbstractAction createEditMessageAction() {
		return new AbstractAction(Translator.getInstance().getTranslation("Edit"), IconsLoader.loadIcon("/images/EditChat16.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only one message is edited at a time. Another message in edit mode is cancelled
				// first and its text restored, and the same applies to this message if it is
				// already being edited.
				Optional<EditableMessagePanel> messageThatWasBeingEdited = getMessageThatWasBeingEdited();
				if (messageThatWasBeingEdited.isPresent()) {
					messageThatWasBeingEdited.get().cancelEdit();
				}
				
				isMessageBeingEdited = true;
				
				// Captured before the area becomes editable so that Cancel can restore it.
				messageBeforeStartingEdit = messageContentTextArea.getText();
				// The same submit/cancel panel is reused on every edit. It is added here and
				// removed in cancelEditing.
				parentComponent.addSouthPanel(submitAndCancelEditPanel);

				messageContentTextArea.setBorder(BorderFactory.createCompoundBorder(new LineBorder(Color.GRAY),
						BorderFactory.createEmptyBorder(2, 2, 2, 2)));
				messageContentTextArea.setEditable(true);
				messageContentTextArea.setOpaque(true);
				
				// Deferred so the layout and repaint happen after the south panel is added, and
				// the focus request reaches a laid-out area.
				SwingUtilities.invokeLater(() -> {
					refreshGUI();
					messageContentTextArea.requestFocusInWindow();
				});
			}
		};
	}
	
	/**
	 * Creates the 'Submit' action for submitting the message in edit mode.
	 * 
	 * @return the 'Submit' action for submitting the message in edit mode.
	 */
	private Action createSubmitEditAction() {
		return new AbstractAction(Translator.getInstance().getTranslation("Submit")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The text is trimmed, so whitespace-only input is submitted as an empty string.
				String editedText = messageContentTextArea.getText().trim();

				messageUpdater.submitEditedMessage(parentComponent, 
				    editedText);
				
				refreshGUI();

				// The flag is cleared only after submitEditedMessage returns, so during that call
				// this message still counts as being edited.
				isMessageBeingEdited = false;
			}
		};
	}
	
	/**
	 * Creates the 'Cancel' action for canceling the edited message.
	 * 
	 * @return the 'Cancel' action for canceling the edited message.
	 */
	private Action createCancelEditAction() {
		return new AbstractAction(Translator.getInstance().getTranslation("Cancel")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelEditing();
				
				// cancelEditing itself clears the flag. This action clears it again
				// afterwards.
				isMessageBeingEdited = false;
			}
		};
	}
	
	/**
	 * Cancels the message editing.
	 */
	public void cancelEditing() {
		// Restores the text captured when Edit was pressed.
		messageContentTextArea.setText(messageBeforeStartingEdit);
		messageContentTextArea.setEditable(false);
		messageContentTextArea.setOpaque(false);
		messageContentTextArea.setBorder(null);
		
		// Container.remove does nothing if the panel was never added.
		parentComponent.remove(submitAndCancelEditPanel);
		refreshGUI();
		
		isMessageBeingEdited = false;
	}
	
	@Override
	public String toString() {
		// Delegates to the navigation widget.
		return chatMessageNavigationWidget.toString();
	}
	

	// Fragile API
	public JButton getEditButton() {
		return editMessageButton;
	}
	
	// Fragile API
	public JButton getCancelButton() {
		return cancelEditButton;
	}
	
	// Fragile API
	public JButton getSubmitButton() {
		return submitEditButton;
	}
	
	public boolean isMessageBeingEdited() {
		return isMessageBeingEdited;
	}
	
	/**
	 * Get the message that is currently being edited, if there is any active.
	 * 
	 * @return the message that is currently being edited, if there is any active,
	 *         or empty otherwise.
	 */
	private Optional<EditableMessagePanel> getMessageThatWasBeingEdited() {
		Optional<EditableMessagePanel> toReturn = Optional.empty();
		
		// Only direct siblings of the parent message are scanned, and the first one in edit mode
		// is returned. The parent message must already be inside a container.
		Component[] components = parentComponent.getParent().getComponents();
		for (Component component : components) {
			if (component instanceof EditableMessagePanel) {
				EditableMessagePanel editableMessagePanel = (EditableMessagePanel) component;
				if (editableMessagePanel.isMessageBeingEdited()) {
					toReturn = Optional.of(editableMessagePanel);
					break;
				}
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Update the GUI.
	 */
	private void refreshGUI() {
		revalidate();
		repaint();
	}
}
