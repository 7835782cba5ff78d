package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.actions.AIActionsUtil;
import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.eclipse.utils.CompositeInsideScroll;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.plugin.chat.ChatPanelMessagesVisibilityListener;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Panel with two levels: actions or messages.
 */
@Slf4j
public class ChatActionsAndConversationCardsComponent extends Composite {

	/**
	 * Allows us to alternate between the two panels.
	 */
	private final StackLayout cardPanelLayout;

	/**
	 * Panel with the chat conversation messages.
	 */
	private final CompositeInsideScroll messagesComposite;

	/**
	 * Chat messages panel is embedded within scrolling.
	 */
	private final ScrolledComposite messagesScrollComposite;

	/**
	 * Contains the actions panel.
	 */
	private CompositeInsideScroll actionButtonsComposite;

	/**
	 * Scrolling for the action panel.
	 */
	private ScrolledComposite actionButtonsScrollComposite;

	/**
	 * Provides the AI actions.
	 */
	private CompletionActionsManager completionActionsManager;

	/**
	 * Listener notified when we switch between the messages and the actions panel.
	 */
	private ChatPanelMessagesVisibilityListener chatPanelMessagesVisibilityListener;


	/**
	 * Creates an instance of the actions and conversations board.
	 *
	 * @param parent           Parent SWT composite.
	 */
	public ChatActionsAndConversationCardsComponent(Composite parent) {
		super(parent, SWT.NONE);


		cardPanelLayout = new StackLayout();
		this.setLayout(cardPanelLayout);
		log.debug("Created actions panel.");

		messagesScrollComposite = new ScrolledComposite(this, SWT.BORDER | SWT.V_SCROLL);
		messagesScrollComposite.getVerticalBar().setIncrement(20);
		messagesScrollComposite.getVerticalBar().setVisible(true);
		
		messagesScrollComposite.setExpandVertical(true);
		messagesScrollComposite.setExpandHorizontal(true);

		messagesComposite = new CompositeInsideScroll(messagesScrollComposite, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		// Zero margins let message widgets reach the scroll area's edges.
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		messagesComposite.setLayout(layout);
		messagesScrollComposite.setContent(messagesComposite);

		// The minimum size is taken once, while the panel is still empty. Because of the expand
		// flags, the content otherwise stretches to fill the visible area.
		Point size = messagesComposite.computeSize(-1, -1);
		messagesScrollComposite.setMinSize(size);
		SWTUtils.setBackground(this, Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
	}


	public CompositeInsideScroll getMessagesComposite() {
		return messagesComposite;
	}

	/**
	 * Creates the actions panel.
	 */
	private void createActionsPanel() {
		
		actionButtonsScrollComposite = new ScrolledComposite(this, SWT.BORDER | SWT.V_SCROLL);
		actionButtonsScrollComposite.getVerticalBar().setIncrement(20);
		actionButtonsScrollComposite.getVerticalBar().setVisible(true);
		
		actionButtonsScrollComposite.setExpandVertical(true);
		actionButtonsScrollComposite.setExpandHorizontal(true);

		actionButtonsComposite = new CompositeInsideScroll(actionButtonsScrollComposite, SWT.NONE);
		actionButtonsComposite.setLayout(new GridLayout(1, false));
		
		actionButtonsScrollComposite.setContent(actionButtonsComposite);

		populateActionsPanel();
	}

	/**
	 * Populate the panel of actions.
	 */
	private void populateActionsPanel() {
		// Requires completionActionsManager to be set. setCompletionActionsManager assigns it
		// before scheduling the first showActionsPanel.
		List<PositronAIActionBase> completionActions = completionActionsManager.getCompletionActions();

		// Store in a map the actions by category.
		Map<String, List<PositronAIActionBase>> groupedActions = AIActionsUtil.groupActionByCategory(completionActions);

		// Check if we have any action defined.
		if (!groupedActions.isEmpty()) {
			// Iterate over all categories
			Iterator<String> categoryIterator = groupedActions.keySet().iterator();
			while (categoryIterator.hasNext()) {
				// Categories appear in the key order of the map returned by groupActionByCategory.
				String category = categoryIterator.next();
	
				// Add a label for the category.
				SWTUtils.createLabel(actionButtonsComposite, category);
	
				List<PositronAIActionBase> actionsList = groupedActions.get(category);
	
				// Create a button for each action.
				for (PositronAIActionBase positronAction : actionsList) {
					Button button = new Button(actionButtonsComposite, SWT.PUSH);
					button.setText(positronAction.getActionDetails().getTitle());
					button.setToolTipText(positronAction.getActionDetails().getDescription());
					// Each button fills and takes the full row width, so all buttons in a column
					// line up.
					button.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
	
					button.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Each listener keeps its own action, so a click runs the action it
							// was created for.
							positronAction.actionPerformed(false);
						}
					});
				}
			}
		}

		actionButtonsComposite.forceLayout();
	}

	/**
	 * Shows the panel with the actions (replaces the panel with the messages).
	 */
	public void showActionsPanel() {
		// Each call builds a fresh actions panel. The previous one is disposed so repeated calls
		// don't pile up extra hidden children under the stack layout.
		if (actionButtonsScrollComposite != null) {
			actionButtonsScrollComposite.dispose();
		}
		createActionsPanel();
		log.debug("Created internal actions panel");

		// StackLayout shows only topControl, and the following layout() applies the switch.
		cardPanelLayout.topControl = actionButtonsScrollComposite;
		this.layout();

		log.debug("Show actions panel.");

		// The listener is optional. False tells it the messages are hidden behind the actions.
		if (chatPanelMessagesVisibilityListener != null) {
			chatPanelMessagesVisibilityListener.messagesVisibilityChanged(false);
		}
	}

	/**
	 * Repopulate the action panel.
	 */
	public void updateActionPanel() {
		if ( this.isDisposed() ) {
			return;
		}
		
		// Dispose previous actions.
		for (Control control : actionButtonsComposite.getChildren()) {
			control.dispose();
		}
		
		// Recreate them
		populateActionsPanel();
		log.debug("Populate internal actions panel");
	}

	/**
	 * Shows the panel with the messages (replaces the panel with the actions);
	 */
	public void showConversationPanel() {
		cardPanelLayout.topControl = messagesScrollComposite;
		this.layout();

		log.debug("Show conversations panel.");


		// True tells the listener the messages panel is now on top.
		if (chatPanelMessagesVisibilityListener != null) {
			chatPanelMessagesVisibilityListener.messagesVisibilityChanged(true);
		}
	}

	/**
	 * Removes all messages from the conversation panel.
	 */
	public void clearConversationsPanel() {
		Control[] children = messagesComposite.getChildren();
		// Only disposes the message widgets. It does not re-lay out or resize the scrolled
		// content.
		for (int i = 0; i < children.length; i++) {
			children[i].dispose();
		}
	}

	/**
	 * Set listener notified when messages panel shows.
	 * 
	 * @param chatPanelMessagesVisibilityListener Listener notified when we switch
	 *                                            between the messages and the
	 *                                            actions panel.
	 */
	public void setChatPanelMessagesVisibilityListener(
	    ChatPanelMessagesVisibilityListener chatPanelMessagesVisibilityListener) {
		this.chatPanelMessagesVisibilityListener = chatPanelMessagesVisibilityListener;
	}

	/**
	 * Set the manager with the list of actions for the chat panel. When
	 * set, we show the panel with the actions.
	 * 
	 * @param completionActionsManager Actions manager.
	 */
	public void setCompletionActionsManager(CompletionActionsManager completionActionsManager) {
		this.completionActionsManager = completionActionsManager;

		// Deferred to the UI thread, so the actions panel is built after this call returns. The
		// manager is assigned first because populateActionsPanel reads it.
		Display.getDefault().asyncExec(() -> showActionsPanel());
	}

}
