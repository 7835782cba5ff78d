package com.valtevik.positron.eclipse.chat;

import com.valtevik.positron.api.connector.dto.Message;
import com.valtevik.positron.api.connector.dto.MessageTextContent;
import com.valtevik.positron.api.connector.dto.RoleType;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.TextUtils;
import com.valtevik.positron.eclipse.utils.IconsLoader;
import com.valtevik.positron.eclipse.utils.SWTUtils;
import com.valtevik.positron.eclipse.utils.SwingActionWithSWTActionWrapper;
import com.valtevik.positron.plugin.chat.ChatMessage;
import com.valtevik.positron.plugin.chat.MessageUpdater;
import com.valtevik.workspace.api.eclipse.OxygenEclipseUIComponentsFactory;

import java.util.List;

import javax.swing.AbstractAction;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Represents an user message panel, containing a label for the author and a message content.
 * 
 * 
 */
@Slf4j
public class MessagePanel extends ChatMessageResponseWithActionsPanel {

	/**
	 * Assistant label.
	 */
	public static final String AI_POSITRON_LABEL = "AI Positron";

	/**
	 * The list with possible actions on which this panel should offer for the text
	 * message content.
	 */
	private List<AbstractAction> actions;

	/**
	 * The component that is displayed the content of the chat message.
	 */
	protected final SourceViewer messageContentTextArea;

	/**
	 * The message from which the information to display is extracted.
	 */
	private ChatMessage chatMessage;

	/**
	 * Service used to update the contend.
	 */
	protected MessageUpdater messageUpdater;

	/**
	 * Constructor.
	 * 
	 * @param parent         The parent where to place it.
	 * @param chatMessage    The message from which to extract information such as:
	 *                       content, role.
	 * @param messageUpdater Service used to update the content.
	 */
	public MessagePanel(Composite parent, ChatMessage chatMessage, MessageUpdater messageUpdater) {
		super(parent);
		// Takes the full width but only the height it needs.
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		log.info("Create message panel {}", chatMessage);

		this.chatMessage = chatMessage;
		this.messageUpdater = messageUpdater;

		Message message = chatMessage.getMessage();

		// Created before the text area so it sits above it. The method is called from this
		// constructor before messageContentTextArea is assigned, so overrides must not use that
		// field.
		Control topSubComponent = createTopSubComponent();
		topSubComponent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The area starts as HTML and is switched below when detection reports another type.
		messageContentTextArea = OxygenEclipseUIComponentsFactory.createSourceViewer(this, "text/html", 
		    true, true, false, false, false);
		messageContentTextArea.getTextWidget().setBackground(getBackground());
		// Only the first content item is shown. It must be a MessageTextContent, and an empty
		// content list fails here.
		String text = ((MessageTextContent) message.getContent().get(0)).getText();
		String detectedContentType = TextUtils.getDetectedContentType(text);
		messageContentTextArea.getDocument().set(text);
		if (detectedContentType != null && !"text/html".equals(detectedContentType)) {
			// The text is already set, so refresh() re-renders it with the new content type.
			OxygenEclipseUIComponentsFactory.changeContentType(messageContentTextArea, detectedContentType);
			messageContentTextArea.refresh();
		}
		// The height is measured from the initial text. The width hint of 150 is only a preferred
		// width, and FILL lets the area widen.
		Point sizeHint = messageContentTextArea.getTextWidget().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		GridData messageTextLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		messageTextLayoutData.widthHint = 150;
		messageTextLayoutData.heightHint = sizeHint.y;
		messageContentTextArea.getTextWidget().setLayoutData(messageTextLayoutData);

		final MenuManager menuMgr = new MenuManager("PopupMenu");
		Menu menu = menuMgr.createContextMenu(messageContentTextArea.getTextWidget());
		messageContentTextArea.getTextWidget().setMenu(menu);
		// The menu is emptied before each show, and the listener below rebuilds it from the
		// current state.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// An empty message shows an empty menu.
				if (MessagePanel.this.messageContentTextArea.getDocument().get().length() > 0) {
					// Copy is offered only when some text is selected.
					if (!MessagePanel.this.messageContentTextArea.getTextWidget().getSelectionText().isEmpty()) {
						menuMgr.add(new Action(Translator.getInstance().getTranslation("Edit_Copy"),
								IconsLoader.loadIcon("/images/Copy16.png")) {
							@Override
							public void run() {
								MessagePanel.this.messageContentTextArea.doOperation(ITextOperationTarget.COPY);
							}
						});
					}

					menuMgr.add(new Action(Translator.getInstance().getTranslation("Select_all")) {
						@Override
						public void run() {
							MessagePanel.this.messageContentTextArea.doOperation(ITextOperationTarget.SELECT_ALL);
						}
					});
					if (actions != null) {
						for (AbstractAction abstractAction : actions) {
							IAction action = null;
							if (abstractAction instanceof SwingActionWithSWTActionWrapper) {
								action = ((SwingActionWithSWTActionWrapper) abstractAction).getWrapperSWTAction();
							}
							// Only actions that have an SWT counterpart can be shown in the menu
							if (action != null) {
								menuMgr.add(action);
							}
						}
					}
				}
			}
		});

	}

	/**
	 * Create the component that is displayed on the top of the current message.
	 * 
	 * @return The created component.
	 */
	protected Control createTopSubComponent() {
		// Role label
		return SWTUtils.createLabelBold(this, getRoleLabel());
	}

	/**
	 * @return The string that contains the role label.
	 */
	protected String getRoleLabel() {
		RoleType messageRole = chatMessage.getMessage().getRole();

		// Any role other than USER gets the fixed, untranslated assistant label.
		return messageRole == RoleType.USER ? Translator.getInstance().getTranslation("Me") : AI_POSITRON_LABEL;
	}

	/**
	 * @return The message updater.
	 */
	public MessageUpdater getMessageUpdater() {
		return messageUpdater;
	}

	@Override
	public void setAdditionalMenuActions(List<AbstractAction> actions) {
		// Read each time the menu opens, so a new list applies from the next show. null means no
		// extra actions.
		this.actions = actions;
	}

	@Override
	public String getChatMessageContent() {
		String toReturn = null;
		// The selection wins. An empty or whitespace-only selection falls back to the whole
		// message text.
		toReturn = this.messageContentTextArea.getTextWidget().getSelectionText();

		if (TextUtils.isNullOrBlank(toReturn)) {
			toReturn = messageContentTextArea.getDocument().get();
		}
		return toReturn;
	}
}
