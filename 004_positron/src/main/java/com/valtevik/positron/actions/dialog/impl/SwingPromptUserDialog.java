package com.valtevik.positron.actions.dialog.impl;

import com.valtevik.positron.actions.dialog.GenerateNewDocumentContentHandler;
import com.valtevik.positron.actions.dialog.SessionStorage;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.plugin.chat.UserInputTextHandler;
import com.valtevik.positron.plugin.chat.actions.AttachFileToChatMessageAction;
import com.valtevik.positron.plugin.util.IconsLoader;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.WorkspaceUtilities;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.ui.OxygenUIComponentsFactory;
import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;

/**
 * Dialog which allows the user to enter content to generate a new file.
 */
@SuppressWarnings("java:S110")
public class SwingPromptUserDialog extends OKCancelDialog implements GenerateNewDocumentContentHandler {

	/**
	 * The preferred dialog width.
	 */
	private static final int PREFERRED_DIALOG_WIDTH = 500;

	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Current title
	 */
	private final String currentTitle;

	/**
	 * Text area for writing prompt
	 */
	private final JTextArea textArea = OxygenUIComponentsFactory.createTextArea("text/plain");

	/**
	 * Shows the label with instructions
	 */
	private final JLabel hintLabel = new JLabel() {
		// An HTML label reports the width of its longest unwrapped line. Capping it at 500 pixels
		// keeps a long description from widening the dialog.
		@Override
		public Dimension getPreferredSize() {
			Dimension preferredSize = super.getPreferredSize();
			// Limit the label width to the preferred dialog width.
			if (preferredSize.width > PREFERRED_DIALOG_WIDTH) {
				preferredSize.width = PREFERRED_DIALOG_WIDTH;
			}
			return preferredSize;
		}
	};
	/**
	 * Dialog fallback title in case the user provided title is missing.
	 */
	private static final String FALLBACK_TITLE = "Generate Document";
	/**
	 * Dialog fallback description in case the user provided description is missing.
	 */
	private static final String FALLBACK_DESCRIPTION = "Generate a new document from the content provided below.";

	/**
	 * Constructor.
	 * 
	 * @param dialogTitle       Dialog title.
	 * @param dialogDescription Dialog description.
	 * @param hintButtonText    Hint text shown after the description.
	 * @param okButtonText      The text to show in OK button.
	 */
	public SwingPromptUserDialog(String dialogTitle, String dialogDescription, String hintButtonText,
			String okButtonText) {
		// The parent frame is null when there is no plugin workspace. The title falls back when
		// null. The dialog is modal, so setVisible in showDialog blocks until it is closed.
		super(Optional.ofNullable(PluginWorkspaceProvider.getPluginWorkspace())
				.map(WorkspaceUtilities::getParentFrame).map(JFrame.class::cast).orElse(null),
				Optional.ofNullable(dialogTitle).orElse(FALLBACK_TITLE), true);
		currentTitle = Optional.ofNullable(dialogTitle).orElse(FALLBACK_TITLE);
		setResizable(true);

		// The description falls back when null; the hint follows on a second line.
		hintLabel.setText(String.format("<html>%s<br/>%s</html>",
				Optional.ofNullable(dialogDescription).orElse(FALLBACK_DESCRIPTION), hintButtonText));
		textArea.setLineWrap(true);

		// Any edit re-evaluates the OK button, so it is disabled whenever the text is empty or
		// whitespace only.
		textArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateOkButtonState();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateOkButtonState();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateOkButtonState();
			}
		});
		initLayout();

		setOkButtonText(okButtonText);
	}

	/**
	 * Init panels layouts
	 */
	private void initLayout() {
		GridBagLayout gbLayout = new GridBagLayout();
		setLayout(gbLayout);
		GridBagConstraints cst = new GridBagConstraints();
		cst.insets = new Insets(0, 0, 0, 0);
		cst.gridx = 0;
		cst.gridy = 0;
		cst.anchor = GridBagConstraints.WEST;
		cst.fill = GridBagConstraints.HORIZONTAL;

		getContentPane().add(hintLabel, cst);

		// Second row: a 7 px gap below the label, and the scroll pane takes all extra space in
		// both directions.
		cst.insets.top = 7;
		cst.gridy++;
		cst.weightx = 1.0;
		cst.weighty = 1.0;
		cst.fill = GridBagConstraints.BOTH;
		JScrollPane scrollPane = OxygenUIComponentsFactory.createScrollPane(textArea, 20, 30);
		scrollPane.setPreferredSize(new Dimension(PREFERRED_DIALOG_WIDTH, 300));
		getContentPane().add(scrollPane, cst);

		createUserInputToolbar();

		pack();
	}

	/**
	 * Create a toolbar with user input prompt.
	 */
	private void createUserInputToolbar() {
		Translator translator = Translator.getInstance();
		// The attach button shares the OK/Cancel panel. This cast requires the OK button's parent
		// to be a JPanel.
		JPanel controlButtonsPanel = (JPanel) getOkButton().getParent();

		AttachFileToChatMessageAction attachAction = new AttachFileToChatMessageAction(new UserInputTextHandler() {
			
			// Left empty, so attaching content never closes the dialog.
			@Override
			public void submit() {
			}
			
			@Override
			public void setText(String text) {
				textArea.setText(text);
			}
			
			@Override
			public void onTextUpdate(Runnable onTextUpdate) {
				// Not used for this case
			}
			
			@Override
			public void insertTextAtCurrentPosition(String s) {
				// Inserts at the caret and replaces any selected text.
				textArea.replaceSelection(s);
			}
			
			@Override
			public String getText() {
				return textArea.getText();
			}
		}, translator.getTranslation("Attach"),
				IconsLoader.loadIcon("/images/Attachment16.png"));

		ToolbarButton attachFileToolbarButton = new ToolbarButton(attachAction, true);
		attachFileToolbarButton.setHorizontalTextPosition(SwingConstants.RIGHT);
		// Index 0 puts the attach button before the OK and Cancel buttons.
		controlButtonsPanel.add(attachFileToolbarButton, 0);
	}

	/**
	 * Show the dialog
	 * 
	 * @param initialContent         The initial content to use. If it is
	 *                               <code>null</code> nothing will be added to the
	 *                               text area.
	 * @param selectInitialContent   <code>true</code> to select the content added
	 *                               when opening the dialog.
	 */
	public void showDialog(String initialContent, boolean selectInitialContent) {
		// The key adds the title's hash code, so each dialog title remembers its own last input;
		// titles with equal hashes share one entry. Stored input takes precedence over
		// initialContent and is fully selected so typing replaces it.
		String last = SessionStorage.getInstance().getValue(SessionStorage.KEY_USER_INPUT_GENERATE_FILE + currentTitle.hashCode());
		if (last != null) {
			textArea.setText(last);
			textArea.selectAll();
		} else if (initialContent != null && !initialContent.trim().isEmpty()) {
			textArea.setText(initialContent);
			if(selectInitialContent) {
				textArea.selectAll();
			}
		}
		// Needed when no text was set, because the listener only reacts to changes.
		updateOkButtonState();
		setVisible(true);
	}

	/**
	 * This method returns the latest string input by the user when closing the
	 * generate dialog with the "OK" button.
	 * 
	 * @return The input or <code>null</code> if the operation was canceled.
	 */
	@Override
	public String getUserInput() {
		// Only OK stores the text; Cancel keeps the previously stored value and returns null.
		if (getResult() == RESULT_OK) {
			String textContent = textArea.getText();
			SessionStorage.getInstance().setValue(SessionStorage.KEY_USER_INPUT_GENERATE_FILE + currentTitle.hashCode(), textContent);
			return textContent;
		}
		return null;
	}

	/**
	 * Updates the status of the action button
	 */
	private void updateOkButtonState() {
		String content = textArea.getText();
		getOkButton().setEnabled(content != null && !content.trim().isEmpty());
	}
}
