/*
 * Shows the current reply by placing a ResponseMessagePanel in the center of a transparent panel
 * and passing popup actions, content retrieval and function-call details on to it.
 */
package com.valtevik.positron.plugin.chat;

import com.valtevik.positron.core.util.TextUtils;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Panel that represents the current system response to the user's last request.
 */
public class CurrentMessagePanel extends ChatMessageResponseWithActionsPanel {
	
	/**
	 * The response panel containing the system's reply.
	 */
	private final ResponseMessagePanel responseMessagePanel;
	
	
	/**
	 * Constructor.
	 * 
	 * @param responseMessagePanel The actual response contained by the message
	 *                              panel.
	 */
	public CurrentMessagePanel(ResponseMessagePanel responseMessagePanel) {
		// Not opaque, so whatever lies behind this panel shows through.
		setOpaque(false);
		
		this.responseMessagePanel = responseMessagePanel;
		this.add(responseMessagePanel, BorderLayout.CENTER);
	}
	
	
	@Override
	public void setAdditionalMenuActions(List<AbstractAction> actions) {
		// The wrapped panel is final but may have been given as null, in which case the actions
		// are ignored.
		if (responseMessagePanel != null) {
			responseMessagePanel.updatePopupActions(actions);
		}
	}

	
	@Override
	public String getChatMessageContent() {
		String toReturn = null;
		if (responseMessagePanel != null) {
			toReturn = responseMessagePanel.getSelectedText();
			// A null or blank selection falls back to the insertion content extracted from the
			// whole response text.
			if (TextUtils.isNullOrBlank(toReturn)) {
				toReturn = TextUtils.extractInsertionContentFromResponse(responseMessagePanel.getText());
			}
		}
		return toReturn;
	}


	public String getFunctionCallContentForTests() {
		return responseMessagePanel.getFunctionCallContentForTests();
	}

	
	public String getFunctionCallsDetails() {
		// Stays null when there is no wrapped panel.
		String toReturn = null;
		if (responseMessagePanel != null) {
			toReturn = responseMessagePanel.getFunctionCallsDetails();
		}
		return toReturn;
	}


}
